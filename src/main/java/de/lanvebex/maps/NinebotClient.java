/*
 * Speaks the app side of the Ninebot protocol over a Wire: pairing and login, register reads and
 * writes that are confirmed by reading back, the display's navigation commands and sound uploads.
 * Every request waits for its matching reply; other frames that arrive meanwhile are only logged.
 * Messages that start with "TX " or "RX " are log lines, every other message is a status.
 */
package de.lanvebex.maps;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.zip.CRC32;

/** App side of the Ninebot serial protocol. */
final class NinebotClient {
  /** One frame per write; take returns a whole frame, or null when none came in time. */
  interface Wire {
    void write(byte[] frame) throws Exception;
    byte[] take(long milliseconds) throws Exception;
    void close();
  }

  /** Packets sent so far and in all. */
  interface Progress { void update(int done, int total); }

  static final int APP = 0x3E, CONTROLLER = 0x20, DASHBOARD = 0x21;
  static final int READ = 0x01, WRITE = 0x02, READ_REPLY = 0x04, WRITE_REPLY = 0x05;
  static final int PAIR_START = 0x5B, PAIR_KEY = 0x5C, PAIR_CONFIRM = 0x5D;
  static final int SOUND_BEGIN = 0x7A, SOUND_CHUNK = 0x7B, SOUND_END = 0x7C;
  static final int NAVIGATION = 0x90, GUIDANCE = 0x91, SPEED = 0xB5, PLAY_SOUND = 0x77;
  /** Sound bytes per packet: 128 plus 13 bytes of frame is the 141 that MTU 144 carries. */
  static final int CHUNK = 128;
  /** Road bytes in a guidance frame; the frame then has the 31 bytes that MTU 34 carries. */
  static final int ROAD = 11;

  private final Wire wire;
  private final Consumer<String> messages;
  private NinebotCrypto crypto = new NinebotCrypto("");

  NinebotClient(final Wire wire, final Consumer<String> messages) {
    this.wire = wire;
    this.messages = messages;
  }

  /**
   * Logs in with a saved key, or pairs anew when key is null: the scooter then accepts the new
   * key only after its power button is pressed, within 30 seconds. A new key goes to saved.
   */
  void authenticate(final String name, final byte[] key, final Consumer<byte[]> saved) throws Exception {
    crypto = new NinebotCrypto(name);
    final byte[] hello = request(DASHBOARD, PAIR_START, 0, new byte[0], PAIR_START);
    if (hello.length < 20) throw new IOException("Roller antwortet nicht auf die Anmeldung.");
    crypto.mix(Arrays.copyOfRange(hello, 4, 20));
    final byte[] serial = Arrays.copyOfRange(hello, 20, hello.length);
    final byte[] own = key != null ? key : new byte[16];
    if (key == null) new SecureRandom().nextBytes(own);
    final long deadline = System.currentTimeMillis() + 30_000;
    while (true) {
      final byte[] answer = request(DASHBOARD, PAIR_KEY, 0, own, PAIR_KEY);
      if (answer.length > 4 && answer[4] == 1) break;
      if (key != null) throw new IOException("Gespeicherte Kopplung vom Roller abgelehnt.");
      if (System.currentTimeMillis() > deadline) throw new IOException("Power-Taste nicht rechtzeitig gedrückt.");
      messages.accept("Jetzt Power-Taste am Roller kurz drücken …");
      Thread.sleep(500);
    }
    crypto.mix(own);
    final byte[] confirm = request(DASHBOARD, PAIR_CONFIRM, 0, serial, PAIR_CONFIRM);
    if (confirm.length < 5 || confirm[4] != 1) throw new IOException("Kopplung nicht bestätigt.");
    if (key == null) saved.accept(own);
    messages.accept(key == null ? "Gekoppelt mit " + name + "." : "Angemeldet bei " + name + ".");
  }

  /** Logs frames that arrived unasked, without waiting. */
  void pump() throws Exception {
    byte[] frame;
    while ((frame = wire.take(0)) != null) messages.accept("RX " + NinebotCrypto.hex(frame));
  }

  void startNavigation() throws Exception { write(DASHBOARD, NAVIGATION, 1); }

  void stopNavigation() throws Exception { write(DASHBOARD, NAVIGATION, 0); }

  /**
   * Sends icon, meters to the turn, remaining distance in 100 m, remaining seconds (both capped
   * at 65535) and the road name's first 11 bytes.
   */
  void guidance(final MapsState.Sample sample, final int icon) throws Exception {
    final byte[] data = new byte[7 + ROAD];
    data[0] = (byte) icon;
    short16(data, 1, sample.step);
    short16(data, 3, (sample.remaining + 50) / 100);
    short16(data, 5, sample.seconds);
    final byte[] road = (sample.road == null ? "" : sample.road).getBytes(StandardCharsets.ISO_8859_1);
    System.arraycopy(road, 0, data, 7, Math.min(ROAD, road.length));
    confirm(request(DASHBOARD, WRITE, GUIDANCE, data, WRITE_REPLY), GUIDANCE);
  }

  /** Refuses while the scooter reports any speed. */
  void stationary() throws Exception {
    if (read(SPEED) != 0) throw new IllegalStateException("Nur im Stillstand möglich.");
  }

  void acceleration(final int level) throws Exception {
    stationary();
    writeChecked(110, level);
  }

  /** Sets or clears bit 0x10 of register 47. */
  void range(final boolean on) throws Exception {
    stationary();
    final int value = read(47);
    writeChecked(47, on ? value | 0x10 : value & ~0x10);
  }

  /** Returns the custom key's value before the write. */
  int customKey(final int value) throws Exception {
    stationary();
    final int before = read(74);
    writeChecked(74, value);
    return before;
  }

  /** Sets or clears the mask in register 31 and returns the register as read back. */
  int soundBits(final int mask, final boolean on) throws Exception {
    final int value = read(31);
    final int wanted = on ? value | mask : value & ~mask;
    writeChecked(31, wanted);
    return wanted;
  }

  void playSound(final int number) throws Exception { write(CONTROLLER, PLAY_SOUND, number); }

  /**
   * Clears the mask bit, sends the data in CHUNK-byte packets and has the scooter confirm the
   * CRC-32 of all of it, then sets the bit; a mask of 0 leaves register 31 alone.
   */
  void uploadSound(final int slot, final byte[] data, final int mask, final Progress progress,
      final BooleanSupplier cancel) throws Exception {
    stationary();
    if (mask != 0) soundBits(mask, false);
    final int total = SoundFile.chunks(data.length);
    final byte[] length = new byte[4];
    int32(length, 0, data.length);
    status(request(DASHBOARD, SOUND_BEGIN, slot, length, SOUND_BEGIN), "Slot " + slot + " abgelehnt.");
    for (int index = 0; index < total; index++) {
      if (cancel.getAsBoolean()) throw new IOException("Upload abgebrochen.");
      final byte[] chunk = Arrays.copyOfRange(data, index * CHUNK, Math.min(data.length, (index + 1) * CHUNK));
      status(request(DASHBOARD, SOUND_CHUNK, index & 0xFF, chunk, SOUND_CHUNK), "Paket " + (index + 1) + " abgelehnt.");
      progress.update(index + 1, total);
    }
    final CRC32 crc = new CRC32();
    crc.update(data);
    final byte[] sum = new byte[4];
    int32(sum, 0, (int) crc.getValue());
    final byte[] answer = request(DASHBOARD, SOUND_END, slot, sum, SOUND_END);
    if (answer.length < 9 || answer[4] != 0 || !Arrays.equals(sum, Arrays.copyOfRange(answer, 5, 9))) {
      throw new IOException("Prüfsumme vom Roller nicht bestätigt.");
    }
    if (mask != 0) soundBits(mask, true);
  }

  /** Reads a 16-bit register of the controller. */
  int read(final int register) throws Exception {
    final byte[] answer = request(CONTROLLER, READ, register, new byte[] {2}, READ_REPLY);
    if (answer.length < 6 || (answer[3] & 0xFF) != register) throw new IOException("Register " + register + " nicht lesbar.");
    return (answer[4] & 0xFF) | (answer[5] & 0xFF) << 8;
  }

  private void writeChecked(final int register, final int value) throws Exception {
    write(CONTROLLER, register, value);
    final int back = read(register);
    if (back != value) throw new IOException("Register " + register + ": " + value + " geschrieben, " + back + " zurückgelesen.");
  }

  private void write(final int target, final int register, final int value) throws Exception {
    final byte[] data = new byte[2];
    short16(data, 0, value);
    confirm(request(target, WRITE, register, data, WRITE_REPLY), register);
  }

  private static void confirm(final byte[] answer, final int register) throws IOException {
    if ((answer[3] & 0xFF) != register) throw new IOException("Antwort für falsches Register.");
    status(answer, String.format(Locale.ROOT, "Roller lehnt Register 0x%02x ab.", register));
  }

  private static void status(final byte[] answer, final String refused) throws IOException {
    if (answer.length < 5 || answer[4] != 0) throw new IOException(refused);
  }

  /**
   * Sends one frame and returns the decrypted reply whose command is expected, trying three
   * times with 1.5 s each.
   */
  private byte[] request(final int target, final int command, final int argument, final byte[] payload,
      final int expected) throws Exception {
    for (int attempt = 0; attempt < 3; attempt++) {
      final byte[] frame = crypto.encrypt(APP, target, command, argument, payload);
      messages.accept("TX " + NinebotCrypto.hex(frame));
      wire.write(frame);
      final long until = System.currentTimeMillis() + 1_500;
      for (long left = 1_500; left > 0; left = until - System.currentTimeMillis()) {
        final byte[] reply = wire.take(left);
        if (reply == null) break;
        messages.accept("RX " + NinebotCrypto.hex(reply));
        final byte[] body = crypto.decrypt(reply);
        if ((body[2] & 0xFF) == expected && (body[1] & 0xFF) == APP) return body;
      }
    }
    throw new IOException(String.format(Locale.ROOT, "Keine Antwort auf Befehl 0x%02x.", command));
  }

  private static void short16(final byte[] data, final int offset, final int value) {
    final int capped = Math.max(0, Math.min(0xFFFF, value));
    data[offset] = (byte) capped;
    data[offset + 1] = (byte) (capped >> 8);
  }

  private static void int32(final byte[] data, final int offset, final int value) {
    for (int i = 0; i < 4; i++) data[offset + i] = (byte) (value >> (8 * i));
  }
}
