/*
 * Prepares custom sounds for the scooter: the three known target slots and their bits in register
 * 0x1F, the names of the custom key's functions, a test tone, trimming and resampling to the
 * 8000 Hz mono that AudioDecoder.play also uses, the WAV form, and the raw 16-bit PCM payload that
 * NinebotClient.uploadSound sends in 128-byte packets.
 */
package de.lanvebex.maps;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/** Custom sound data for the scooter. */
final class SoundFile {
  static final int RATE = 8000;
  static final int[] SLOTS = {71, 72, 73};
  static final int[] MASKS = {0x0001, 0x0002, 0x0004};
  static final String[] EVENTS = {"Custom-Taste", "Alarm", "Einschalten"};
  private static final String[] KEYS = {"Fahrmodus wechseln", "Scheinwerfer", "Tempomat", "Warnblinker",
      "Hupe", "Sperren", "Reichweitenanzeige", "Soundeffekt"};
  private static final int HEADER = 44;

  private SoundFile() {
  }

  /** Function of custom key value 1 to 8; other values are shown as their number. */
  static String keyName(final int value) {
    return value >= 1 && value <= KEYS.length ? KEYS[value - 1] : "Wert " + value;
  }

  /** Three rising beeps of 0.35 s, each followed by 0.15 s of silence: 1.5 s at RATE. */
  static float[] testTone() {
    final float[] samples = new float[RATE * 3 / 2];
    final double[] pitches = {660, 880, 1100};
    for (int beep = 0; beep < 3; beep++) {
      final int from = beep * RATE / 2;
      for (int i = 0; i < RATE * 35 / 100; i++) {
        samples[from + i] = (float) (0.8 * Math.sin(2 * Math.PI * pitches[beep] * i / RATE));
      }
    }
    return samples;
  }

  /**
   * Cuts length seconds from start, resamples linearly to RATE and, if asked, scales the peak to
   * 0.9. A start beyond the end is refused.
   */
  static float[] prepare(final float[] mono, final int rate, final float start, final float length,
      final boolean normalize) {
    final int first = Math.round(start * rate);
    if (first >= mono.length) throw new IllegalArgumentException("Start liegt hinter dem Ende der Datei.");
    final int last = Math.min(mono.length, first + Math.round(length * rate));
    final int count = (int) ((long) (last - first) * RATE / rate);
    final float[] result = new float[Math.max(1, count)];
    float peak = 0;
    for (int i = 0; i < result.length; i++) {
      final double position = first + (double) i * rate / RATE;
      final int index = (int) position;
      final double fraction = position - index;
      final float next = index + 1 < last ? mono[index + 1] : mono[index];
      result[i] = (float) (mono[index] * (1 - fraction) + next * fraction);
      peak = Math.max(peak, Math.abs(result[i]));
    }
    if (normalize && peak > 0) for (int i = 0; i < result.length; i++) result[i] *= 0.9f / peak;
    return result;
  }

  /** A 16-bit mono PCM WAV file at RATE. */
  static byte[] wav(final float[] samples) {
    final ByteBuffer data = ByteBuffer.allocate(HEADER + samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
    data.put("RIFF".getBytes()).putInt(36 + samples.length * 2).put("WAVE".getBytes());
    data.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(RATE)
        .putInt(RATE * 2).putShort((short) 2).putShort((short) 16);
    data.put("data".getBytes()).putInt(samples.length * 2);
    for (final float sample : samples) data.putShort(AudioDecoder.sample(sample));
    return data.array();
  }

  /** The scooter takes the raw samples of a WAV from wav, without its header. */
  static byte[] payload(final byte[] wav) {
    final ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
    if (wav.length < HEADER || header.getInt(0) != 0x46464952 || header.getInt(8) != 0x45564157
        || header.getShort(22) != 1 || header.getInt(24) != RATE || header.getShort(34) != 16) {
      throw new IllegalArgumentException("Kein WAV mit 8000 Hz, mono, 16 Bit.");
    }
    final int size = Math.min(header.getInt(40), wav.length - HEADER);
    if (size <= 0) throw new IllegalArgumentException("WAV enthält keine Samples.");
    return Arrays.copyOfRange(wav, HEADER, HEADER + size);
  }

  /** Packets that NinebotClient.uploadSound sends for length bytes. */
  static int chunks(final int length) {
    return (length + NinebotClient.CHUNK - 1) / NinebotClient.CHUNK;
  }
}
