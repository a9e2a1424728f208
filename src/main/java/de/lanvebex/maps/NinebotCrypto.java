/*
 * Framing and encryption of the Ninebot serial protocol as it runs over Nordic UART. A frame is
 * 5A A5, the payload length, then source, destination, command and argument with the payload,
 * all of which are encrypted, followed by a 4-byte message tag and the sender's 16-bit message
 * counter. The AES key starts from the scooter's advertised name and is mixed with the random
 * values that both sides exchange while pairing. Frames reassembles frames from BLE chunks.
 */
package de.lanvebex.maps;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** Ninebot frame encryption; one instance per session and side. */
final class NinebotCrypto {
  /** 5A A5, length, then source, destination, command and argument. */
  static final int HEADER = 7;
  /** 4-byte tag and 2-byte counter after the payload. */
  static final int TRAILER = 6;
  private static final byte[] FIRMWARE_KEY = {
      (byte) 0x97, (byte) 0xCF, (byte) 0xB8, 0x02, (byte) 0x84, 0x41, 0x43, (byte) 0xDE,
      0x56, 0x00, 0x2B, 0x3B, 0x34, 0x78, 0x0A, 0x5D};

  private byte[] key;
  /** AES with the current key, made again only when the key changes. */
  private Cipher cipher;
  private int counter;

  NinebotCrypto(final String name) {
    setKey(sha1(FIRMWARE_KEY, (name == null ? "" : name).getBytes(StandardCharsets.UTF_8)));
  }

  /** Folds a value exchanged while pairing into the key; both sides mix the same values. */
  void mix(final byte[] value) {
    setKey(sha1(key, value));
  }

  private void setKey(final byte[] value) {
    key = value;
    try {
      cipher = Cipher.getInstance("AES/ECB/NoPadding");
      cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
    } catch (final Exception error) {
      throw new IllegalStateException(error);
    }
  }

  /** Builds one encrypted frame; the payload may hold at most 255 bytes. */
  byte[] encrypt(final int source, final int target, final int command, final int argument,
      final byte[] payload) {
    if (payload.length > 255) throw new IllegalArgumentException("Nutzdaten zu lang: " + payload.length);
    counter = (counter + 1) & 0xFFFF;
    final byte[] body = new byte[4 + payload.length];
    body[0] = (byte) source;
    body[1] = (byte) target;
    body[2] = (byte) command;
    body[3] = (byte) argument;
    System.arraycopy(payload, 0, body, 4, payload.length);
    final byte[] frame = new byte[HEADER + payload.length + TRAILER];
    frame[0] = 0x5A;
    frame[1] = (byte) 0xA5;
    frame[2] = (byte) payload.length;
    System.arraycopy(stream(body, counter), 0, frame, 3, body.length);
    System.arraycopy(tag(body, counter), 0, frame, 3 + body.length, 4);
    frame[frame.length - 2] = (byte) counter;
    frame[frame.length - 1] = (byte) (counter >> 8);
    return frame;
  }

  /**
   * Returns source, destination, command, argument and payload of a frame from Frames, or throws
   * when its tag does not match, which is what a wrong key gives.
   */
  byte[] decrypt(final byte[] frame) throws IOException {
    final int length = frame.length - 3 - TRAILER;
    if (length < 4 || frame[2] != (byte) (length - 4)) throw new IOException("Ungültiger Rahmen.");
    final int sequence = (frame[frame.length - 2] & 0xFF) | (frame[frame.length - 1] & 0xFF) << 8;
    final byte[] body = stream(Arrays.copyOfRange(frame, 3, 3 + length), sequence);
    if (!Arrays.equals(tag(body, sequence), Arrays.copyOfRange(frame, 3 + length, 7 + length))) {
      throw new IOException("Prüfsumme des Rollers falsch (Schlüssel passt nicht).");
    }
    return body;
  }

  /** Counter-mode stream: block i is AES(key, counter, i); encrypting and decrypting are alike. */
  private byte[] stream(final byte[] data, final int sequence) {
    final byte[] result = new byte[data.length];
    for (int offset = 0; offset < data.length; offset += 16) {
      final byte[] block = new byte[16];
      block[0] = 1;
      block[1] = (byte) sequence;
      block[2] = (byte) (sequence >> 8);
      block[3] = (byte) (offset / 16);
      final byte[] pad = aes(block);
      for (int i = offset; i < Math.min(data.length, offset + 16); i++) result[i] = (byte) (data[i] ^ pad[i - offset]);
    }
    return result;
  }

  /** CBC-MAC over counter, length and plain body, cut to 4 bytes. */
  private byte[] tag(final byte[] body, final int sequence) {
    final byte[] state = new byte[16];
    state[0] = 2;
    state[1] = (byte) sequence;
    state[2] = (byte) (sequence >> 8);
    state[3] = (byte) body.length;
    byte[] mac = aes(state);
    for (int offset = 0; offset < body.length; offset += 16) {
      for (int i = offset; i < Math.min(body.length, offset + 16); i++) mac[i - offset] ^= body[i];
      mac = aes(mac);
    }
    return Arrays.copyOf(mac, 4);
  }

  private byte[] aes(final byte[] block) {
    try {
      return cipher.doFinal(block);
    } catch (final Exception error) {
      throw new IllegalStateException(error);
    }
  }

  private static byte[] sha1(final byte[] first, final byte[] second) {
    try {
      final MessageDigest digest = MessageDigest.getInstance("SHA-1");
      digest.update(first);
      digest.update(second);
      return Arrays.copyOf(digest.digest(), 16);
    } catch (final Exception error) {
      throw new IllegalStateException(error);
    }
  }

  static String hex(final byte[] value) {
    final StringBuilder text = new StringBuilder(value.length * 2);
    for (final byte item : value) text.append(String.format("%02x", item & 0xFF));
    return text.toString();
  }

  /**
   * Reassembles frames from BLE chunks: bytes before 5A A5 are dropped, and a frame is complete
   * once its length byte's payload, the header and the trailer have arrived.
   */
  static final class Frames {
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    List<byte[]> push(final byte[] chunk) {
      pending.write(chunk, 0, chunk.length);
      byte[] data = pending.toByteArray();
      final List<byte[]> complete = new ArrayList<>();
      int start = 0;
      while (true) {
        while (start < data.length - 1 && !(data[start] == 0x5A && data[start + 1] == (byte) 0xA5)) start++;
        if (data.length - start < 3) break;
        final int size = HEADER + (data[start + 2] & 0xFF) + TRAILER;
        if (data.length - start < size) break;
        complete.add(Arrays.copyOfRange(data, start, start + size));
        start += size;
      }
      // A lone trailing byte other than 5A can never start a frame.
      if (start == data.length - 1 && data[start] != 0x5A) start = data.length;
      pending.reset();
      pending.write(data, start, data.length - start);
      return complete;
    }
  }
}
