/*
 * STAND-IN for the phone's audio output under Robolectric, whose AudioTrack takes bytes and
 * floats but not the 16-bit samples that AudioDecoder.play writes. It hands those samples on as
 * little-endian bytes, so they reach Robolectric's track and its audio-data listeners.
 */
package de.lanvebex.maps;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/** Audio track that also plays 16-bit samples. */
@Implements(AudioTrack.class)
public class AudioOutput extends ShadowAudioTrack {
  @Implementation
  protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
    final byte[] bytes = new byte[size * 2];
    for (int index = 0; index < size; index++) {
      bytes[2 * index] = (byte) data[offset + index];
      bytes[2 * index + 1] = (byte) (data[offset + index] >> 8);
    }
    final int written = native_write_byte(bytes, 0, bytes.length, format, blocking);
    return written < 0 ? written : written / 2;
  }
}
