/*
 * Carries Ninebot frames over a Bluetooth LE GATT connection to the Nordic UART service. The
 * constructor starts the connection, and open must run next: it waits step by step for connection,
 * an MTU of 185, service discovery and the notification subscription on RX, each through a latch
 * released by the GATT callback within a timeout. write sends one frame to TX and blocks until its
 * write callback. Notifications from RX pass through NinebotCrypto.Frames and are queued for take.
 * Any failure records a reason and releases every waiter, so pending calls end in an IOException
 * from check.
 */
package de.lanvebex.maps;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Build;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Ninebot BLE wire implementation: Nordic UART over GATT. */
final class BleWire implements NinebotClient.Wire {
  private static final UUID SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
  private static final UUID TX = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
  private static final UUID RX = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
  /**
   * Standard Client Characteristic Configuration Descriptor; writing the enable-notification value
   * to it makes the peer send RX notifications.
   */
  private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
  /** Newer Ninebot BLE service, which this wire does not support. */
  private static final UUID NINEBOT = UUID.fromString("6e400001-0000-0000-006e-696e65626f74");

  /**
   * Complete frames produced by the reassembler; an empty array is only queued to wake a blocked
   * take after failure or close.
   */
  private final BlockingQueue<byte[]> incoming = new LinkedBlockingQueue<>();
  private final NinebotCrypto.Frames frames = new NinebotCrypto.Frames();
  private final CountDownLatch connected = new CountDownLatch(1);
  private final CountDownLatch mtuDone = new CountDownLatch(1);
  private final CountDownLatch discovered = new CountDownLatch(1);
  private final CountDownLatch subscribed = new CountDownLatch(1);
  private volatile boolean closed;
  private volatile String failure;
  /**
   * 23 is the Bluetooth LE default ATT MTU, which stays in effect if the MTU request fails.
   */
  private volatile int mtu = 23;
  /**
   * Set to -1 before each write so a status from an earlier write cannot count as success.
   */
  private volatile int writeStatus;
  /**
   * Replaced for each write and released by onCharacteristicWrite or fail.
   */
  private volatile CountDownLatch written;
  private volatile BluetoothGatt gatt;
  private BluetoothGattCharacteristic tx;

  private final BluetoothGattCallback callback = new BluetoothGattCallback() {
    @Override
    public void onConnectionStateChange(final BluetoothGatt connectionGatt,
        final int status, final int state) {
      // After close every callback is ignored, so late events cannot overwrite the recorded
      // failure or feed data.
      if (closed) return;
      if (status != BluetoothGatt.GATT_SUCCESS
          || state == BluetoothGatt.STATE_DISCONNECTED) {
        // Any non-success status or a disconnect ends the wire; fail also releases connected, so
        // open's wait returns and check throws.
        fail("Bluetooth-Verbindung getrennt (GATT " + status + ").");
      } else if (state == BluetoothGatt.STATE_CONNECTED) {
        connected.countDown();
      }
    }

    @Override
    public void onMtuChanged(final BluetoothGatt connectionGatt, final int value, final int status) {
      if (closed) return;
      if (status == BluetoothGatt.GATT_SUCCESS) mtu = value;
      mtuDone.countDown();
    }

    @Override
    public void onServicesDiscovered(final BluetoothGatt connectionGatt, final int status) {
      if (closed) return;
      if (status != BluetoothGatt.GATT_SUCCESS) fail("GATT-Services nicht lesbar.");
      // Released even after failure; the await then throws because failure is set.
      discovered.countDown();
    }

    @Override
    public void onDescriptorWrite(final BluetoothGatt connectionGatt,
        final BluetoothGattDescriptor descriptor, final int status) {
      if (closed) return;
      if (status != BluetoothGatt.GATT_SUCCESS) fail("Notifications konnten nicht aktiviert werden.");
      subscribed.countDown();
    }

    @Override
    public void onCharacteristicWrite(final BluetoothGatt connectionGatt,
        final BluetoothGattCharacteristic characteristic, final int status) {
      if (closed) return;
      writeStatus = status;
      // Read once into a local because write may replace or clear the field concurrently.
      final CountDownLatch current = written;
      if (current != null) current.countDown();
    }

    @Override
    public void onCharacteristicChanged(final BluetoothGatt connectionGatt,
        final BluetoothGattCharacteristic characteristic) {
      // Callback used before API 33.
      @SuppressWarnings("deprecation")
      final byte[] value = characteristic.getValue();
      accept(characteristic, value);
    }

    @Override
    public void onCharacteristicChanged(final BluetoothGatt connectionGatt,
        final BluetoothGattCharacteristic characteristic, final byte[] value) {
      accept(characteristic, value);
    }
  };

  /**
   * Uses LE transport without auto-connect; a null result marks failure immediately, so open
   * throws on its first check.
   */
  BleWire(final Context context, final BluetoothDevice device) {
    gatt = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE);
    if (gatt == null) fail("GATT konnte nicht gestartet werden.");
  }

  /**
   * Synchronized because both notification overloads feed the same reassembler, which must see
   * chunks in order; a copy of the value is pushed so that later changes to the passed array
   * cannot affect it.
   */
  private synchronized void accept(final BluetoothGattCharacteristic characteristic,
      final byte[] value) {
    if (closed || !RX.equals(characteristic.getUuid()) || value == null) return;
    for (final byte[] frame : frames.push(value.clone())) incoming.offer(frame);
  }

  void open() throws Exception {
    await(connected, 12_000);
    // 185 is requested; if the callback reports an error the MTU stays 23 and the next check
    // rejects it.
    if (!gatt.requestMtu(185)) throw new IOException("MTU-Anfrage abgelehnt.");
    await(mtuDone, 6_000);
    // Below 34 a frame could hold at most 30 bytes (MTU minus 3).
    if (mtu < 34) throw new IOException("Bluetooth-MTU zu klein für Navigationsdaten: " + mtu);
    if (!gatt.discoverServices()) throw new IOException("Service-Suche nicht gestartet.");
    await(discovered, 8_000);

    final BluetoothGattService service = gatt.getService(SERVICE);
    if (service == null) {
      // When Nordic UART is absent, the other known service only selects a more specific error
      // message.
      if (gatt.getService(NINEBOT) != null) {
        throw new IOException("Dieser Roller nutzt den neueren Ninebot-BLE-Dienst. Die Android-App unterstützt bisher nur Nordic UART (wie beim G3); bitte die Web-App verwenden.");
      }
      throw new IOException("Nordic UART fehlt. Dieser BLE-Dienst wird noch nicht unterstützt.");
    }
    tx = service.getCharacteristic(TX);
    final BluetoothGattCharacteristic rx = service.getCharacteristic(RX);
    if (tx == null || rx == null) throw new IOException("UART-Characteristics fehlen.");
    if (!gatt.setCharacteristicNotification(rx, true)) {
      throw new IOException("Notifications abgelehnt.");
    }
    final BluetoothGattDescriptor descriptor = rx.getDescriptor(CCCD);
    if (descriptor == null) throw new IOException("Notification-Descriptor fehlt.");
    final boolean started;
    if (Build.VERSION.SDK_INT >= 33) {
      // On API 33 and later writeDescriptor returns a status code instead of a boolean.
      started = gatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
          == BluetoothGatt.GATT_SUCCESS;
    } else {
      descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
      // Call used before API 33.
      started = gatt.writeDescriptor(descriptor);
    }
    if (!started) throw new IOException("Notification-Abo nicht gestartet.");
    await(subscribed, 5_000);
  }

  /**
   * A timeout throws directly; otherwise check turns a failure or close that released the latch
   * early into an IOException.
   */
  private void await(final CountDownLatch latch, final long milliseconds) throws Exception {
    if (!latch.await(milliseconds, TimeUnit.MILLISECONDS)) {
      throw new IOException("Bluetooth-Zeitlimit überschritten.");
    }
    check();
  }

  private void check() throws IOException {
    if (closed || failure != null) {
      throw new IOException(failure != null ? failure : "Bluetooth-Verbindung geschlossen.");
    }
  }

  @Override
  public void write(final byte[] frame) throws Exception {
    check();
    // ATT write payloads are bounded by MTU - 3.
    if (frame.length > mtu - 3) {
      throw new IOException("Paket (" + frame.length + " B) überschreitet die GATT-MTU (" + mtu + "). Sound-Uploads brauchen MTU 144.");
    }
    // The latch and sentinel status are set before the write starts so that a quick callback
    // cannot be missed.
    written = new CountDownLatch(1);
    writeStatus = -1;
    // Uses write-with-response when TX supports it, otherwise write-without-response; both paths
    // wait for onCharacteristicWrite.
    final int type = (tx.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0
        ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
    final boolean accepted;
    if (Build.VERSION.SDK_INT >= 33) {
      accepted = gatt.writeCharacteristic(tx, frame, type)
          == BluetoothGatt.GATT_SUCCESS;
    } else {
      tx.setWriteType(type);
      // Calls used before API 33.
      tx.setValue(frame);
      accepted = gatt.writeCharacteristic(tx);
    }
    if (!accepted) throw new IOException("GATT-Schreiben abgelehnt.");
    await(written, 5_000);
    if (writeStatus != BluetoothGatt.GATT_SUCCESS) {
      throw new IOException("GATT-Schreibfehler " + writeStatus);
    }
    written = null;
  }

  @Override
  public byte[] take(final long milliseconds) throws Exception {
    check();
    // A timeout of 0 polls without blocking; null means no frame arrived in time.
    final byte[] value = milliseconds == 0
        ? incoming.poll()
        : incoming.poll(milliseconds, TimeUnit.MILLISECONDS);
    // Checked again after waking because the empty array queued by fail or close must surface as
    // an error, not as a frame.
    check();
    return value;
  }

  private void fail(final String reason) {
    failure = reason;
    connected.countDown();
    mtuDone.countDown();
    discovered.countDown();
    subscribed.countDown();
    final CountDownLatch current = written;
    if (current != null) current.countDown();
    // Wakes a take that is blocked on the queue.
    incoming.offer(new byte[0]);
  }

  @Override
  public void close() {
    if (closed) return;
    // Set before fail so the callbacks ignore events triggered by the disconnect below.
    closed = true;
    fail("Bluetooth-Verbindung geschlossen.");
    final BluetoothGatt current = gatt;
    if (current != null) {
      try {
        current.disconnect();
      } catch (final Exception ignored) {}
      current.close();
    }
    // Frames left in the queue are dropped; one empty array is queued again so a take that starts
    // later still wakes and throws.
    incoming.clear();
    incoming.offer(new byte[0]);
  }
}
