/*
 * Drives MainActivity through its buttons while Host starts and ends ConnectService and runs the
 * main looper in real time, and SimulatedG3 answers over Robolectric's Bluetooth shadows. Each
 * test taps views by their visible label, then waits under a real-time limit for a condition on
 * the simulated scooter, the app's static fields or the screen's texts. Most tests begin with
 * connect(), which pairs through the simulated power button. open() resets the static state that
 * lives on between tests, and close() ends the service before the activity.
 */
package de.lanvebex.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

/** Jobs run from MainActivity's buttons against the simulated G3. */
@RunWith(RobolectricTestRunner.class)
public class ScooterTest {
  private final Host host = new Host();
  private final SimulatedG3 scooter = new SimulatedG3();
  private ActivityController<MainActivity> controller;

  @Before
  public void open() {
    // These statics keep their values across tests in one process, so each test is given the same
    // notes, levels and status.
    ConnectService.status = "Nicht verbunden.";
    MainActivity.knownLevel = 0;
    MainActivity.previousKey = -1;
    MainActivity.soundNote = MainActivity.bitsNote = MainActivity.settingsNote = "";
    ConnectService.armed = true;
    MapsState.current = null;
    // Permissions are granted and the scooter advertised before the activity is built, so every
    // scan the screen starts reports the simulated device.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    scooter.advertise(RuntimeEnvironment.getApplication());
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    // Delivers the service starts the activity asked for during setup.
    host.run();
  }

  @After
  public void close() throws Exception {
    if (ConnectService.instance != null) {
      // Waits for ConnectService.instance to become null before the activity is torn down.
      ConnectService.instance.disconnect();
      host.waitFor(() -> ConnectService.instance == null, 10);
    }
    controller.pause().stop().destroy();
  }

  @Test
  public void searchPairsWithPowerButtonThenReconnectsWithSavedKey() throws Exception {
    click("Roller suchen");
    click("Ninebot MAX G3 · Gerät 1");
    host.waitFor(() -> texts().contains("Jetzt Power-Taste kurz drücken"), 10);
    // The simulated scooter pairs a new key only after this press.
    scooter.pressPower();
    host.waitFor(() -> ConnectService.connected, 10);
    assertTrue(ConnectService.logs().contains("Gekoppelt mit " + SimulatedG3.NAME));
    // Simulated register 110 starts at 2, so a level of 2 shows that the app read it after
    // pairing.
    host.waitFor(() -> MainActivity.knownLevel == 2, 5);

    click("Verbindung trennen");
    host.waitFor(() -> ConnectService.instance == null, 10);
    // No press this time: the scooter still holds the key from the first pairing, so the saved key
    // logs in directly.
    click("Mit letztem Roller verbinden");
    host.waitFor(() -> ConnectService.connected, 10);
    assertTrue(ConnectService.status, ConnectService.logs().contains("Angemeldet bei " + SimulatedG3.NAME));
  }

  @Test
  public void mapsNotificationReachesDisplayAndUnrecognisedArrowStopsIt() throws Exception {
    connect();
    SimulatedMaps maps = new SimulatedMaps(RuntimeEnvironment.getApplication());
    try {
      // Worked example: "300 m" becomes step 300, "5 Min." becomes 300 seconds and "2,4 km"
      // becomes 24 as the remaining distance in the guidance frame.
      maps.post(2, "300 m", "Hauptstraße", "5 Min. · 2,4 km · 14:05");
      host.waitFor(() -> scooter.guidanceFrames > 0, 5);
      assertEquals(2, scooter.icon);
      assertEquals(300, scooter.step);
      assertEquals(24, scooter.remaining);
      assertEquals(300, scooter.seconds);
      assertEquals("Hauptstraße", scooter.road);
      host.waitFor(() -> texts().contains("Navigation ans G3 aktiv."), 5);
      assertTrue(texts().contains("300 m"));
      assertTrue(drawnPixels() > 0);
      maps.post(8, "60 m", "Wendeplatz", "11 Min. · 4,0 km · 15:40");
      host.waitFor(() -> scooter.icon == 8, 5);
      // An arrow of -1 is not recognised, so navigation mode must be switched off on the scooter.
      maps.post(-1, "200 m", "Hauptstraße", "4 Min. · 2,3 km");
      host.waitFor(() -> !scooter.navigation, 5);
      assertEquals("Pfeil nicht erkannt · Übertragung gestoppt.", MapsState.status);
      // Checked straight after post with no wait, so the status must already be set.
      maps.post(8, "60 m", "Wendeplatz", "1,5 Std. · 120 km");
      assertEquals("Maps-Hinweis unvollständig · Übertragung pausiert.", MapsState.status);
    } finally {
      maps.end();
      maps.close();
    }
  }

  @Test
  public void displayTestSendsLeftArrow() throws Exception {
    connect();
    click("Displaytest · 15 s");
    // The display test must send icon 2, step 100 and 120 seconds under the road name
    // "Displaytest".
    host.waitFor(() -> "Displaytest".equals(scooter.road), 5);
    assertEquals(2, scooter.icon);
    assertEquals(100, scooter.step);
    assertEquals(120, scooter.seconds);
  }

  @Test
  public void manualSendingOnceThenRepeatWithCountdownUntilStopped() throws Exception {
    connect();
    click("Manuell senden …");
    // The neutral button sends once: after 2.5 s more of real time the scooter still holds a
    // single guidance frame.
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
    host.waitFor(() -> "TESTSTRASSE".equals(scooter.road), 5);
    assertEquals(2, scooter.icon);
    assertEquals(13370, scooter.remaining);
    Thread.sleep(2_500);
    host.run();
    assertEquals(1, scooter.guidanceFrames);

    // With manualCountdown set, the positive button keeps sending; four frames and a time field
    // below 300 show repeated, falling values.
    RuntimeEnvironment.getApplication().getSharedPreferences("g3", 0).edit().putBoolean("manualCountdown", true).apply();
    click("Manuell senden …");
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    host.waitFor(() -> scooter.guidanceFrames >= 4 && scooter.seconds < 300, 10);
    click("Manuelles Senden stoppen");
    host.waitFor(() -> !scooter.navigation && !ConnectService.manualActive, 5);
  }

  /**
   * Shared pairing path: waits for the power-button prompt, presses it, then waits until connected
   * and a level has been read (knownLevel leaves 0).
   */
  private void connect() throws Exception {
    click("Roller suchen");
    click("Ninebot MAX G3 · Gerät 1");
    host.waitFor(() -> ConnectService.status.contains("Power-Taste"), 10);
    scooter.pressPower();
    host.waitFor(() -> ConnectService.connected && MainActivity.knownLevel != 0, 10);
  }

  @Test
  public void settingsAreWrittenAndReadBackOnlyWhileStationary() throws Exception {
    connect();
    click("Stufe 3");
    host.waitFor(() -> MainActivity.settingsNote.equals("Stufe 3 vom Roller bestätigt."), 5);
    assertEquals(3, (int) scooter.registers.get(110));
    // Register 47 goes from 0x01 to 0x11 and MainActivity.knownRange follows as 1.
    click("Ein");
    host.waitFor(() -> MainActivity.knownRange == 1, 5);
    assertEquals(0x11, (int) scooter.registers.get(47));
    // SimulatedG3.write accepts controller writes at any speed, so refusing "Aus" at speed 12 is
    // the app's own check.
    scooter.ride(12);
    click("Aus");
    host.waitFor(() -> MainActivity.settingsNote.startsWith("Nicht übernommen"), 5);
    assertEquals("Nicht übernommen: Nur im Stillstand möglich.", MainActivity.settingsNote);
    assertEquals(0x11, (int) scooter.registers.get(47));
    scooter.ride(0);
    // Changing register 110 behind the app shows that "Werte auslesen" reads the scooter rather
    // than a kept value.
    scooter.registers.put(110, 1);
    click("Werte auslesen");
    host.waitFor(() -> MainActivity.knownLevel == 1, 5);
  }

  @Test
  public void rePairingAsksForThePowerButtonAgain() throws Exception {
    connect();
    // The pairing saved under "pair:" plus the address; re-pairing must save a different one.
    String first = storedKey();
    click("Verbindung trennen");
    click("Neu koppeln");
    host.waitFor(() -> ConnectService.status.contains("Power-Taste"), 10);
    scooter.pressPower();
    host.waitFor(() -> ConnectService.connected, 10);
    assertTrue(!first.equals(storedKey()));
  }

  @Test
  public void refusedSavedKeyFallsBackToPowerButtonPairing() throws Exception {
    connect();
    click("Verbindung trennen");
    android.content.SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("g3", 0);
    // Overwrites the saved pairing so the saved login is expected to fail and the app to fall back
    // to the power-button prompt within 15 s.
    prefs.edit().putString("pair:" + SimulatedG3.ADDRESS, "AAAAAAAAAAAAAAAAAAAAAA==").apply();
    click("Mit letztem Roller verbinden");
    host.waitFor(() -> ConnectService.status.contains("Power-Taste"), 15);
    assertTrue(ConnectService.logs().contains("Gespeicherte Kopplung fehlgeschlagen"));
    scooter.pressPower();
    host.waitFor(() -> ConnectService.connected, 10);
  }

  @Test
  public void testToneIsPreviewedAndUploadedWithConfirmedChecksum() throws Exception {
    click("Vorschau");
    // Preview with no sound chosen only shows a toast.
    assertEquals("Zuerst eine Audiodatei oder den Testton wählen.", ShadowToast.getTextOfLatestToast());
    click("Testton (3 Pieptöne)");
    int[] played = new int[1];
    // AudioOutput passes 16-bit samples on as bytes, so half the byte count is the samples played;
    // the total must equal the whole test tone.
    ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> played[0] += data.length / 2;
    ShadowAudioTrack.addAudioDataListener(listener);
    click("Vorschau");
    ShadowAudioTrack.removeAudioDataListener(listener);
    assertEquals(SoundFile.testTone().length, played[0]);
    connect();
    click("Hochladen");
    host.waitFor(() -> MainActivity.soundNote.startsWith("Upload abgeschlossen"), 20);
    // SimulatedG3 stores slot 71 only when length and CRC-32 match, so equality with this payload
    // confirms the whole transfer.
    byte[] sent = SoundFile.payload(SoundFile.wav(SoundFile.testTone()));
    assertTrue(java.util.Arrays.equals(sent, scooter.sounds.get(71)));
    // Register 74 started at 1 in the simulator, and previousKey is expected to hold that 1 after
    // the upload sets it to 8.
    assertEquals(SoundFile.MASKS[0], scooter.registers.get(31) & SoundFile.MASKS[0]);
    assertEquals(8, (int) scooter.registers.get(74));
    assertEquals(1, MainActivity.previousKey);
  }

  @Test
  public void chosenFileIsDecodedAndPreviewedAtTheScooterRate() throws Exception {
    android.net.Uri uri = android.net.Uri.parse("content://audio/ton.wav");
    // One second of 16 kHz stereo PCM: 16,000 frames of 4 bytes, each a left sample of 8000 and a
    // right sample of -4000.
    java.nio.ByteBuffer pcm = java.nio.ByteBuffer.allocate(16_000 * 4).order(java.nio.ByteOrder.LITTLE_ENDIAN);
    while (pcm.hasRemaining()) pcm.putShort((short) 8000).putShort((short) -4000);
    android.media.MediaFormat format = android.media.MediaFormat.createAudioFormat("audio/raw", 16_000, 2);
    org.robolectric.shadows.ShadowMediaExtractor.addTrack(org.robolectric.shadows.util.DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri, null), format, pcm.array());
    // A decoder that copies input to output, so the registered PCM reaches the app unchanged.
    org.robolectric.shadows.ShadowMediaCodec.addDecoder("audio/raw", new org.robolectric.shadows.ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
    click("Audiodatei wählen");
    // The file picker is answered by hand: the request must be ACTION_OPEN_DOCUMENT and receives
    // the registered URI.
    android.content.Intent request = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
    assertEquals(android.content.Intent.ACTION_OPEN_DOCUMENT, request.getAction());
    shadowOf(controller.get()).receiveResult(request, android.app.Activity.RESULT_OK, new android.content.Intent().setData(uri));
    host.waitFor(() -> texts().contains("Datei geladen · 1,0 s · 16000 Hz"), 5);
    float[][] played = new float[1][];
    // Keeps only the last write's sample count and its sample at index 100; the count must equal
    // SoundFile.RATE and the sample lie within 1 of 0.9 × 32767.
    ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, f) -> {
      java.nio.ShortBuffer shorts = java.nio.ByteBuffer.wrap(data).order(java.nio.ByteOrder.LITTLE_ENDIAN).asShortBuffer();
      played[0] = new float[] {data.length / 2, shorts.get(100)};
    };
    ShadowAudioTrack.addAudioDataListener(listener);
    click("Vorschau");
    ShadowAudioTrack.removeAudioDataListener(listener);
    assertEquals(SoundFile.RATE, (int) played[0][0]);
    assertEquals(0.9 * 32767, played[0][1], 1);
  }

  @Test
  public void soundBitsCustomKeyAndPlayback() throws Exception {
    connect();
    // Register 31 (0x1F) must read 0x0001 after "Eigener Sound" and 0x0000 after "Werkston".
    click("Eigener Sound");
    host.waitFor(() -> MainActivity.bitsNote.startsWith("Register 0x1F = 0x0001"), 5);
    click("Werkston");
    host.waitFor(() -> MainActivity.bitsNote.startsWith("Register 0x1F = 0x0000"), 5);
    // "Schreiben" sets register 74 to 8 and "Zurück" back to 1; each wait also needs soundBusy
    // cleared before the next tap.
    click("Schreiben");
    host.waitFor(() -> scooter.registers.get(74) == 8 && !MainActivity.soundBusy, 5);
    click("Zurück");
    host.waitFor(() -> scooter.registers.get(74) == 1 && !MainActivity.soundBusy, 5);
    // Two taps must play sound numbers 0 and then 1, in that order.
    click("▶");
    click("▶");
    host.waitFor(() -> scooter.played.size() == 2, 5);
    assertEquals(java.util.List.of(0, 1), scooter.played);
  }

  private static String storedKey() {
    // Empty when nothing is saved for the simulated address.
    return RuntimeEnvironment.getApplication().getSharedPreferences("g3", 0).getString("pair:" + SimulatedG3.ADDRESS, "");
  }

  private void click(String label) throws Exception {
    // Waits up to 5 s for a visible, enabled view with this label, taps it or its nearest
    // clickable parent, then runs the host.
    host.click(controller.get().getWindow().getDecorView(), label);
  }

  /** Pixels that the navigation card's turn icon draws. */
  private int drawnPixels() {
    View icon = first(controller.get().getWindow().getDecorView(), TurnIcon.class);
    android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(48, 48, android.graphics.Bitmap.Config.ARGB_8888);
    // The 48 × 48 layout gives onDraw a non-zero size, twice TurnIcon's 24-unit grid; every pixel
    // other than 0 counts as drawn.
    icon.layout(0, 0, 48, 48);
    icon.draw(new android.graphics.Canvas(bitmap));
    int count = 0;
    for (int x = 0; x < 48; x++) for (int y = 0; y < 48; y++) if (bitmap.getPixel(x, y) != 0) count++;
    return count;
  }

  /**
   * Depth-first search returning the first view of the type, hidden ones included.
   */
  private static View first(View view, Class<?> type) {
    if (type.isInstance(view)) return view;
    if (view instanceof ViewGroup) {
      for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
        View found = first(((ViewGroup) view).getChildAt(index), type);
        if (found != null) return found;
      }
    }
    return null;
  }

  /**
   * Texts joined by newlines, so tests match labels with contains on one string.
   */
  private String texts() {
    StringBuilder result = new StringBuilder();
    collect(controller.get().getWindow().getDecorView(), result);
    return result.toString();
  }

  private static void collect(View view, StringBuilder result) {
    // Hidden views are included, unlike Host.find, which skips views that are not visible.
    if (view instanceof TextView) result.append(((TextView) view).getText()).append('\n');
    if (view instanceof ViewGroup) {
      for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) collect(((ViewGroup) view).getChildAt(index), result);
    }
  }
}
