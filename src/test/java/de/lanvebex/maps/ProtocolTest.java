/*
 * Plain JUnit checks with no Android runner. They cover NinebotCrypto rebuilding frames from
 * pieces and reading them only with the matching name, and ManualSender.Config.parse refusing bad
 * fields with exact messages. They also cover NavigationLoop starting and stopping the display,
 * recorded through a Display that logs each call as a string.
 */
package de.lanvebex.maps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Rules the jobs rest on: framing and keys, the manual form, and when the display stops. */
public class ProtocolTest {
  @Test
  public void framesAreReassembledFromChunksAndOnlyTheRightKeyDecryptsThem() throws Exception {
    final NinebotCrypto phone = new NinebotCrypto("1C24G3TEST");
    // Forty payload bytes make the first frame longer than one 20-byte piece, so it has to be
    // rebuilt across pieces.
    final byte[] payload = new byte[40];
    for (int i = 0; i < payload.length; i++) payload[i] = (byte) (i * 7);
    final ByteArrayOutputStream stream = new ByteArrayOutputStream();
    // Three bytes come before the first frame; the count of two frames and the exact match of the
    // first show that they end up in no frame.
    stream.write(new byte[] {0x13, 0x5A, 0x00});
    final byte[] first = phone.encrypt(0x3E, 0x20, 0x01, 0x1A, payload);
    stream.write(first);
    stream.write(phone.encrypt(0x3E, 0x20, 0x03, 0x6E, new byte[] {2, 0}));
    final byte[] data = stream.toByteArray();

    final NinebotCrypto.Frames frames = new NinebotCrypto.Frames();
    final List<byte[]> complete = new ArrayList<>();
    // Feeds the stream in 20-byte slices, the same piece size SimulatedG3 uses for its
    // notifications.
    for (int offset = 0; offset < data.length; offset += 20) {
      complete.addAll(frames.push(Arrays.copyOfRange(data, offset, Math.min(data.length, offset + 20))));
    }
    assertEquals(2, complete.size());
    assertArrayEquals(first, complete.get(0));
    // A second instance built from the same name reads both frames; each body is the four header
    // bytes followed by the payload.
    final NinebotCrypto scooter = new NinebotCrypto("1C24G3TEST");
    final byte[] body = scooter.decrypt(complete.get(0));
    assertArrayEquals(new byte[] {0x3E, 0x20, 0x01, 0x1A}, Arrays.copyOf(body, 4));
    assertArrayEquals(payload, Arrays.copyOfRange(body, 4, body.length));
    assertArrayEquals(new byte[] {0x3E, 0x20, 0x03, 0x6E, 2, 0}, scooter.decrypt(complete.get(1)));

    try {
      // A different name must be refused with an IOException whose message reports the key
      // mismatch.
      new NinebotCrypto("1C24G3OTHER").decrypt(complete.get(1));
      fail();
    } catch (final IOException expected) {
      assertTrue(expected.getMessage().contains("Schlüssel passt nicht"));
    }
  }

  @Test
  public void manualFormRefusesBadValuesAndUsesPlaceholderForUnknownDistance() {
    // Each call spoils one field of an otherwise valid form: letters, a value above 65,535, a
    // decimal comma for metres, a decimal comma for seconds.
    assertRefused("Entfernung bis zum Abbiegen: Zahl eintragen.", "abc", "", "1", "0");
    assertRefused("Entfernung bis zum Abbiegen: Wert von 0 bis 65.535 eintragen.", "70000", "", "1", "0");
    assertRefused("Entfernung bis zum Abbiegen in ganzen Metern angeben.", "12,5", "", "1", "0");
    assertRefused("Sendedauer in ganzen Sekunden angeben.", "100", "", "1", "1,5");

    // Worked example: the road is trimmed to "Ring", a blank remaining distance becomes -1, and
    // 2,5 minutes become 150 seconds.
    final ManualSender.Config config = ManualSender.Config.parse(3, " Ring ", "100", " ", "2,5", "0", false, false);
    assertEquals("Ring", config.road);
    assertEquals(150, config.seconds);
    assertEquals(-1, config.remaining);
    final MapsState.Sample sample = new MapsState.Sample(100, config.remaining, 150, 3, 1f, "Ring", 0);
    // A Sample given -1 as its remaining distance sets distancePlaceholder and stores
    // MapsState.PLACEHOLDER instead.
    assertTrue(sample.distancePlaceholder);
    assertEquals(MapsState.PLACEHOLDER, sample.remaining);
  }

  @Test
  public void displayStopsForStaleOrUnrecognisedHintsAndWhenManualDurationEnds() throws Exception {
    final List<String> sent = new ArrayList<>();
    final NavigationLoop loop = new NavigationLoop(new NavigationLoop.Display() {
      @Override public void start() { sent.add("start"); }
      @Override public void stop() { sent.add("stop"); }
      @Override public void update(final MapsState.Sample sample, final int icon) { sent.add("icon " + icon); }
    });
    final long now = 1_000_000;
    // Trace: this tick starts and sends icon 2. The next, STALE + 1 ms after the sample's time,
    // stops. A fresh icon 4 starts again, and icon -1 with 0f stops once more.
    loop.tick(true, true, new MapsState.Sample(100, 500, 60, 2, 1f, "A", now), now);
    loop.tick(true, true, new MapsState.Sample(100, 500, 60, 2, 1f, "A", now), now + NavigationLoop.STALE + 1);
    assertFalse(loop.active());
    loop.tick(true, true, new MapsState.Sample(100, 500, 60, 4, 1f, "A", now), now);
    loop.tick(true, true, new MapsState.Sample(100, 500, 60, -1, 0f, "A", now), now);
    assertEquals(Arrays.asList("start", "icon 2", "stop", "start", "icon 4", "stop"), sent);

    sent.clear();
    final ManualSender manual = new ManualSender();
    // The form's duration of 2 s starts at time 0, so at 1,500 ms one second is left and at 2,000
    // ms the sender ends and stops the loop.
    manual.start(ManualSender.Config.parse(9, "B", "50", "1", "1", "2", true, true), 0);
    manual.tick(loop, now, 1_500);
    assertEquals("Manuell · Dauersenden · noch 1 s", manual.status(1_500));
    manual.tick(loop, now, 2_000);
    assertFalse(manual.active());
    assertEquals(Arrays.asList("start", "icon 9", "stop"), sent);
  }

  /**
   * Fills every other field with fixed valid values; fail() throws an AssertionError, which this
   * catch does not take, so a form that parses fails the test.
   */
  private static void assertRefused(final String message, final String step, final String remaining,
      final String minutes, final String duration) {
    try {
      ManualSender.Config.parse(2, "", step, remaining, minutes, duration, false, false);
      fail(message);
    } catch (final IllegalArgumentException expected) {
      assertEquals(message, expected.getMessage());
    }
  }
}
