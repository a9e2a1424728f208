/*
 * STAND-IN for a Ninebot MAX G3 scooter, a device that is not rebuilt here. Under Robolectric it
 * advertises in Android's Bluetooth LE scan as "1C…" with the Nordic UART service and answers
 * GATT connections through Robolectric's Bluetooth shadows. Behind that it speaks the scooter
 * side of the protocol with NinebotCrypto: it pairs a new key only after pressPower(), logs in
 * keys it paired before, keeps the controller registers, shows on its display what navigation
 * and guidance frames it receives, plays sounds by number and stores uploaded sounds once their
 * CRC-32 matches.
 */
package de.lanvebex.maps;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;

/** Simulated G3: Bluetooth LE advertisement, Nordic UART GATT and the scooter's protocol side. */
public final class SimulatedG3 {
  static final String NAME = "1C24G3SIM01";
  static final String ADDRESS = "C8:47:8C:01:02:03";
  private static final UUID SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
  private static final UUID TX = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
  private static final UUID RX = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
  private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
  private static final byte[] SERIAL = "N4GSIM0000001".getBytes(StandardCharsets.US_ASCII);
  /** Notifications are sent in pieces of this size, as a link without a larger MTU would. */
  private static final int PIECE = 20;

  /** Controller registers; 0xB5 is the speed, which the rider changes with ride(). */
  final Map<Integer, Integer> registers = new ConcurrentHashMap<>(Map.of(
      NinebotClient.SPEED, 0, 110, 2, 47, 0x01, 74, 1, 31, 0));
  /** Uploaded sounds by slot, stored only after their checksum matched. */
  final Map<Integer, byte[]> sounds = new ConcurrentHashMap<>();
  /** Sound numbers played through register 0x77. */
  final List<Integer> played = new CopyOnWriteArrayList<>();
  private final Set<String> pairedKeys = new HashSet<>();
  private volatile boolean powerPressed;

  /** What the display shows: navigation mode, then the last guidance frame's fields. */
  volatile boolean navigation;
  volatile int icon = -1, step, remaining, seconds, guidanceFrames;
  volatile String road = "";

  /**
   * Switches the Bluetooth adapter on and lets the scooter be found and connected: every scan
   * started from now on reports it.
   */
  void advertise(final Context context) {
    final BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    shadowOf(adapter).setEnabled(true);
    final BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
    shadowOf(device).setName(NAME);
    shadowOf(device).setGattConnectionInterceptor(gatt -> new Session(gatt));
    final byte[] name = NAME.getBytes(StandardCharsets.US_ASCII);
    final ByteArrayOutputStream advertisement = new ByteArrayOutputStream();
    advertisement.write(name.length + 1);
    advertisement.write(0x09);
    advertisement.write(name, 0, name.length);
    advertisement.write(17);
    advertisement.write(0x07);
    final long[] halves = {SERVICE.getLeastSignificantBits(), SERVICE.getMostSignificantBits()};
    for (final long half : halves) for (int index = 0; index < 8; index++) advertisement.write((int) (half >>> (8 * index)));
    shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device,
        ScanRecord.parseFromBytes(advertisement.toByteArray()), -58, SystemClock.elapsedRealtimeNanos()));
  }

  /** The rider presses the power button briefly: the next new key that the app offers is paired. */
  void pressPower() {
    powerPressed = true;
  }

  /** Sets the speed that register 0xB5 reports. */
  void ride(final int speed) {
    registers.put(NinebotClient.SPEED, speed);
  }

  /** One GATT connection: the app's callback is wrapped so that writes to TX reach the scooter. */
  private final class Session extends BluetoothGattCallback {
    private final BluetoothGatt gatt;
    private final BluetoothGattCallback app;
    private final BluetoothGattCharacteristic rx;
    private final NinebotCrypto.Frames frames = new NinebotCrypto.Frames();
    private NinebotCrypto crypto = new NinebotCrypto(NAME);
    private ByteArrayOutputStream upload;
    private int uploadSlot, uploadLength, uploadNext;

    Session(final BluetoothGatt gatt) {
      this.gatt = gatt;
      final ShadowBluetoothGatt shadow = shadowOf(gatt);
      app = shadow.getGattCallback();
      final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
      service.addCharacteristic(new BluetoothGattCharacteristic(TX,
          BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
      rx = new BluetoothGattCharacteristic(RX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
      rx.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
      service.addCharacteristic(rx);
      shadow.addDiscoverableService(service);
      shadow.allowCharacteristicNotification(rx);
      shadow.setGattCallback(this);
      app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    }

    @Override public void onConnectionStateChange(final BluetoothGatt g, final int status, final int state) {
      app.onConnectionStateChange(g, status, state);
    }

    @Override public void onMtuChanged(final BluetoothGatt g, final int mtu, final int status) {
      app.onMtuChanged(g, mtu, status);
    }

    @Override public void onServicesDiscovered(final BluetoothGatt g, final int status) {
      app.onServicesDiscovered(g, status);
    }

    @Override public void onDescriptorWrite(final BluetoothGatt g, final BluetoothGattDescriptor descriptor, final int status) {
      app.onDescriptorWrite(g, descriptor, status);
    }

    /** Confirms the write to the app, then answers every complete frame on RX. */
    @Override public void onCharacteristicWrite(final BluetoothGatt g, final BluetoothGattCharacteristic characteristic, final int status) {
      @SuppressWarnings("deprecation") final byte[] value = characteristic.getValue().clone();
      app.onCharacteristicWrite(g, characteristic, status);
      if (!TX.equals(characteristic.getUuid())) return;
      for (final byte[] frame : frames.push(value)) {
        final byte[] reply = answer(frame);
        for (int start = 0; reply != null && start < reply.length; start += PIECE) {
          app.onCharacteristicChanged(gatt, rx, Arrays.copyOfRange(reply, start, Math.min(reply.length, start + PIECE)));
        }
      }
    }

    /** Returns the encrypted reply, or null for a frame that fails its tag or asks nothing known. */
    private byte[] answer(final byte[] frame) {
      byte[] body;
      try {
        body = crypto.decrypt(frame);
      } catch (final IOException wrongKey) {
        // A new login starts from the name's key again.
        try {
          body = new NinebotCrypto(NAME).decrypt(frame);
        } catch (final IOException unreadable) {
          return null;
        }
        if ((body[2] & 0xFF) != NinebotClient.PAIR_START) return null;
        crypto = new NinebotCrypto(NAME);
      }
      final int target = body[1] & 0xFF, command = body[2] & 0xFF, argument = body[3] & 0xFF;
      final byte[] payload = Arrays.copyOfRange(body, 4, body.length);
      switch (command) {
        case NinebotClient.PAIR_START: {
          crypto = new NinebotCrypto(NAME);
          final byte[] random = new byte[16];
          new SecureRandom().nextBytes(random);
          final byte[] hello = Arrays.copyOf(random, 16 + SERIAL.length);
          System.arraycopy(SERIAL, 0, hello, 16, SERIAL.length);
          final byte[] reply = reply(target, command, 0, hello);
          crypto.mix(random);
          return reply;
        }
        case NinebotClient.PAIR_KEY: {
          final String key = NinebotCrypto.hex(payload);
          final boolean accepted;
          synchronized (pairedKeys) {
            if (!pairedKeys.contains(key) && powerPressed) {
              pairedKeys.add(key);
              powerPressed = false;
            }
            accepted = pairedKeys.contains(key);
          }
          final byte[] reply = reply(target, command, 0, new byte[] {(byte) (accepted ? 1 : 0)});
          if (accepted) crypto.mix(payload);
          return reply;
        }
        case NinebotClient.PAIR_CONFIRM:
          return reply(target, command, 0, new byte[] {(byte) (Arrays.equals(payload, SERIAL) ? 1 : 0)});
        case NinebotClient.READ: {
          final int value = registers.getOrDefault(argument, 0);
          return reply(target, NinebotClient.READ_REPLY, argument, new byte[] {(byte) value, (byte) (value >> 8)});
        }
        case NinebotClient.WRITE:
          return reply(target, NinebotClient.WRITE_REPLY, argument, new byte[] {(byte) (write(target, argument, payload) ? 0 : 1)});
        case NinebotClient.SOUND_BEGIN:
          upload = new ByteArrayOutputStream();
          uploadSlot = argument;
          uploadLength = int32(payload, 0);
          uploadNext = 0;
          return reply(target, command, argument, new byte[] {0});
        case NinebotClient.SOUND_CHUNK: {
          final boolean next = upload != null && argument == (uploadNext & 0xFF) && payload.length <= NinebotClient.CHUNK;
          if (next) {
            upload.write(payload, 0, payload.length);
            uploadNext++;
          }
          return reply(target, command, argument, new byte[] {(byte) (next ? 0 : 1)});
        }
        case NinebotClient.SOUND_END: {
          final byte[] data = upload == null ? new byte[0] : upload.toByteArray();
          final CRC32 crc = new CRC32();
          crc.update(data);
          final int sum = (int) crc.getValue();
          final boolean good = upload != null && argument == uploadSlot && data.length == uploadLength
              && payload.length == 4 && int32(payload, 0) == sum;
          if (good) sounds.put(uploadSlot, data);
          upload = null;
          return reply(target, command, argument, new byte[] {(byte) (good ? 0 : 1),
              (byte) sum, (byte) (sum >> 8), (byte) (sum >> 16), (byte) (sum >> 24)});
        }
        default:
          return null;
      }
    }

    private byte[] reply(final int source, final int command, final int argument, final byte[] payload) {
      return crypto.encrypt(source, NinebotClient.APP, command, argument, payload);
    }
  }

  /** The dashboard takes the display's navigation frames, the controller its registers. */
  private boolean write(final int target, final int register, final byte[] payload) {
    if (payload.length < 2) return false;
    final int value = (payload[0] & 0xFF) | (payload[1] & 0xFF) << 8;
    if (target == NinebotClient.DASHBOARD && register == NinebotClient.NAVIGATION) {
      navigation = value == 1;
      if (!navigation) icon = -1;
    } else if (target == NinebotClient.DASHBOARD && register == NinebotClient.GUIDANCE) {
      if (!navigation || payload.length != 7 + NinebotClient.ROAD) return false;
      icon = payload[0];
      step = value16(payload, 1);
      remaining = value16(payload, 3);
      seconds = value16(payload, 5);
      road = new String(payload, 7, NinebotClient.ROAD, StandardCharsets.ISO_8859_1).replace("\0", "");
      guidanceFrames++;
    } else if (target == NinebotClient.CONTROLLER && register == NinebotClient.PLAY_SOUND) {
      played.add(value);
    } else if (target == NinebotClient.CONTROLLER && register != NinebotClient.SPEED) {
      registers.put(register, value);
    } else {
      return false;
    }
    return true;
  }

  private static int value16(final byte[] data, final int offset) {
    return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8;
  }

  private static int int32(final byte[] data, final int offset) {
    return value16(data, offset) | value16(data, offset + 2) << 16;
  }
}
