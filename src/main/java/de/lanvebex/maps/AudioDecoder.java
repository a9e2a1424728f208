/*
 * Decodes the first audio track found at a URI with MediaExtractor and MediaCodec and averages
 * each frame's channels into one float sample in [-1, 1]. Decoding stops at end of stream or after
 * 120 seconds of output. play does the reverse: it converts floats back to 16-bit samples and
 * starts a static AudioTrack at a fixed 8000 Hz.
 */
package de.lanvebex.maps;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Arrays;

/** Android's codec decoder turns audio into mono float samples. */
final class AudioDecoder {
  /**
   * Decoded mono samples together with the sample rate they were produced at, which is the codec's
   * output rate when it reported one.
   */
  static final class Pcm {
    final float[] mono;
    final int rate;

    Pcm(final float[] mono, final int rate) {
      this.mono = mono;
      this.rate = rate;
    }

    /**
     * For example, 88200 samples at 44100 Hz give 2.0 seconds.
     */
    float seconds() {
      return mono.length / (float) rate;
    }
  }

  private static final int MAX_SECONDS = 120;

  static Pcm decode(final Context context, final Uri uri) throws Exception {
    final MediaExtractor extractor = new MediaExtractor();
    MediaCodec codec = null;
    try {
      extractor.setDataSource(context, uri, null);
      MediaFormat format = null;
      // Only the first track whose MIME type starts with "audio/" is selected; the loop stops once
      // format is set.
      for (int i = 0; i < extractor.getTrackCount() && format == null; i++) {
        final MediaFormat candidate = extractor.getTrackFormat(i);
        final String mime = candidate.getString(MediaFormat.KEY_MIME);
        if (mime != null && mime.startsWith("audio/")) {
          extractor.selectTrack(i);
          format = candidate;
        }
      }
      if (format == null) throw new IllegalArgumentException("Keine Audiospur in der Datei.");

      int rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
      int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
      codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
      codec.configure(format, null, null, 0);
      codec.start();

      // Starts with room for 4 seconds at the container's rate and doubles whenever it fills, so a
      // copy happens only on growth.
      float[] mono = new float[rate * 4];
      int total = 0;
      int encoding = AudioFormat.ENCODING_PCM_16BIT;
      boolean inputDone = false;
      final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
      // Input feeding and output draining share one loop with 10 ms dequeue timeouts (MediaCodec
      // timeouts are in microseconds), so neither side stalls the other.
      while (true) {
        if (!inputDone) {
          final int slot = codec.dequeueInputBuffer(10_000);
          if (slot >= 0) {
            final ByteBuffer buffer = codec.getInputBuffer(slot);
            final int size = extractor.readSampleData(buffer, 0);
            // A negative size means the extractor has no more samples, so an empty buffer flagged
            // end-of-stream is queued and feeding stops.
            if (size < 0) {
              codec.queueInputBuffer(slot, 0, 0, 0,
                  MediaCodec.BUFFER_FLAG_END_OF_STREAM);
              inputDone = true;
            } else {
              codec.queueInputBuffer(slot, 0, size, extractor.getSampleTime(), 0);
              extractor.advance();
            }
          }
        }

        final int slot = codec.dequeueOutputBuffer(info, 10_000);
        // The output format can differ from the container's, so rate, channel count and sample
        // encoding are taken from it before further buffers are read.
        if (slot == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
          final MediaFormat output = codec.getOutputFormat();
          rate = output.getInteger(MediaFormat.KEY_SAMPLE_RATE);
          channels = output.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
          if (output.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
            encoding = output.getInteger(MediaFormat.KEY_PCM_ENCODING);
          }
        } else if (slot >= 0) {
          ByteBuffer out = codec.getOutputBuffer(slot);
          out.position(info.offset);
          out.limit(info.offset + info.size);
          // Restricting the view to offset..offset+size and slicing makes the float and short
          // views start at this buffer's valid data; PCM from the decoder is read as
          // little-endian.
          out = out.slice().order(ByteOrder.LITTLE_ENDIAN);
          if (encoding == AudioFormat.ENCODING_PCM_FLOAT) {
            final FloatBuffer frames = out.asFloatBuffer();
            // A trailing partial frame (fewer values left than channels) is skipped. Example
            // stereo frame: 0.5 and -0.1 average to 0.2.
            while (frames.remaining() >= channels) {
              float sum = 0;
              for (int i = 0; i < channels; i++) sum += frames.get();
              if (total == mono.length) mono = Arrays.copyOf(mono, total * 2);
              mono[total++] = sum / channels;
            }
          } else {
            final ShortBuffer frames = out.asShortBuffer();
            while (frames.remaining() >= channels) {
              float sum = 0;
              for (int i = 0; i < channels; i++) sum += frames.get() / 32768f;
              if (total == mono.length) mono = Arrays.copyOf(mono, total * 2);
              mono[total++] = sum / channels;
            }
          }
          codec.releaseOutputBuffer(slot, false);
          final boolean ended = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
          // The cap uses the current output rate, for example 44100 × 120 = 5,292,000 samples.
          if (ended || total >= rate * MAX_SECONDS) break;
        }
      }
      // The array is trimmed to the samples actually written.
      if (total == 0) throw new IllegalArgumentException("Datei enthält keine hörbaren Daten.");
      return new Pcm(Arrays.copyOf(mono, total), rate);
    } finally {
      if (codec != null) {
        try {
          // stop can fail when the codec never reached a started state; errors are ignored so that
          // release and the extractor release still run.
          codec.stop();
        } catch (final Exception ignored) {
        }
        codec.release();
      }
      extractor.release();
    }
  }

  /**
   * Samples are clamped first, then negatives are scaled by 32768 and positives by 32767, so
   * -1 maps to -32768 and 1 to 32767 without overflowing a short.
   */
  static short sample(final float pcm) {
    final float value = Math.max(-1f, Math.min(1f, pcm));
    return (short) Math.round(value * (value < 0 ? 32768f : 32767f));
  }

  /**
   * The returned track is not released here, so the caller owns it.
   */
  static AudioTrack play(final float[] pcm) {
    final short[] data = new short[pcm.length];
    for (int i = 0; i < data.length; i++) data[i] = sample(pcm[i]);
    final AudioTrack track = new AudioTrack.Builder()
        .setAudioAttributes(new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build())
        .setAudioFormat(new AudioFormat.Builder()
            .setSampleRate(SoundFile.RATE)
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
            .build())
        .setTransferMode(AudioTrack.MODE_STATIC)
        .setBufferSizeInBytes(Math.max(data.length * 2, 1024))
        .build();
    // In static mode the whole clip must be written before play is called.
    track.write(data, 0, data.length);
    track.play();
    return track;
  }
}
