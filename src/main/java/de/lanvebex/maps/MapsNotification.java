/*
 * Reads Google Maps' navigation notification: other apps' notifications are dropped before
 * anything of them is read. The title gives the distance to the turn, the text the road, and the
 * sub text the remaining time, distance or arrival time; the arrow in the large icon is recognised
 * by the KTM-Nav-GEN3 model from the assets. A complete hint becomes MapsState.current; an
 * incomplete one, an unrecognised arrow or the end of navigation clears it, which stops sending.
 */
package de.lanvebex.maps;

import android.app.Notification;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import org.tensorflow.lite.Interpreter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Notification listener for Google Maps navigation. */
public final class MapsNotification extends NotificationListenerService {
  /**
   * Notifications from any other package are dropped here, before anything of them is read.
   */
  static final String MAPS = "com.google.android.apps.maps";
  private static final String MODEL = "KTM-Nav-GEN3.tflite";
  /** The model sees the arrow as 24 x 24 ink values and scores these many maneuver classes. */
  private static final int SIZE = 24, CLASSES = 58;
  /**
   * A top score below this counts as unrecognised. For example, a best class scoring 0.42 gives
   * display icon -1, so the hint is cleared instead of sent.
   */
  private static final float SURE = 0.5f;

  /**
   * Loaded lazily by model() on the first arrow to classify, then reused until onDestroy closes
   * it.
   */
  private Interpreter model;
  /**
   * Key of the last Maps navigation notification. Only its removal ends navigation, so removing
   * another Maps notification leaves current alone.
   */
  private String navigationKey;

  /** Drops invisible direction marks, turns special spaces into spaces and folds white space. */
  static String clean(final String value) {
    if (value == null) return "";
    return value.replaceAll("[\u200b-\u200f\u202a-\u202e\u2066-\u2069\ufeff]", "")
        .replaceAll("[\u00a0\u2007\u202f]", " ").replaceAll("\\s+", " ").trim();
  }

  @Override
  public void onListenerConnected() {
    MapsState.listenerReady = true;
    MapsState.status = "Benachrichtigungszugriff aktiv · warte auf Google-Maps-Navigation.";
    final StatusBarNotification[] active = getActiveNotifications();
    // Replays notifications that are already showing, so a navigation started before the
    // connection is picked up without waiting for its next update.
    if (active != null) for (final StatusBarNotification item : active) onNotificationPosted(item);
  }

  @Override
  public void onListenerDisconnected() {
    MapsState.listenerReady = false;
    // Without a listener nothing refreshes the sample, so it is dropped and sending stops.
    MapsState.current = null;
  }

  @Override
  public void onNotificationPosted(final StatusBarNotification item) {
    if (item == null || !MAPS.equals(item.getPackageName())) return;
    final Notification notification = item.getNotification();
    if (!Notification.CATEGORY_NAVIGATION.equals(notification.category)) return;
    // Recorded before the content is checked, so even an incomplete hint's later removal is
    // noticed.
    navigationKey = item.getKey();
    final long now = System.currentTimeMillis();
    final Bundle extras = notification.extras;
    final String title = clean(text(extras, Notification.EXTRA_TITLE));
    final String road = clean(text(extras, Notification.EXTRA_TEXT));
    final String summary = clean(text(extras, Notification.EXTRA_SUB_TEXT));

    final Double step = Guidance.meters(title);
    Integer seconds = null;
    Double remaining = null;
    // The sub text is split at middle dots or bullets. Each value takes the first part that yields
    // one, and later parts are ignored for it.
    for (final String part : summary.split("[\u00b7\u2022]")) {
      if (seconds == null) seconds = Guidance.seconds(part);
      if (remaining == null) remaining = Guidance.meters(part);
    }
    // Falls back to the arrival time over the whole sub text when no part gave a duration.
    if (seconds == null) seconds = ArrivalTime.seconds(summary, now, TimeZone.getDefault());

    // Stays -1 when every score is 0, because only a score above the running maximum picks a
    // class.
    int maneuver = -1;
    float confidence = 0;
    String arrow;
    try {
      final float[] scores = classify(notification.getLargeIcon());
      for (int index = 0; index < scores.length; index++) {
        if (scores[index] > confidence) { confidence = scores[index]; maneuver = index; }
      }
      arrow = "Modellklasse " + maneuver + " · Sicherheit " + String.format(Locale.ROOT, "%.2f", confidence);
    } catch (final Exception error) {
      arrow = "Pfeil nicht lesbar: " + ConnectService.message(error);
    }
    final int icon = confidence >= SURE ? Guidance.ninebotIcon(maneuver) : -1;

    final String result;
    // Missing text is checked before the arrow, so an incomplete hint reports "pausiert" even when
    // its arrow was unreadable.
    if (step == null || seconds == null) {
      MapsState.current = null;
      result = "Maps-Hinweis unvollständig · Übertragung pausiert.";
    } else if (icon < 0) {
      MapsState.current = null;
      result = "Pfeil nicht erkannt · Übertragung gestoppt.";
    } else {
      // An unknown remaining distance becomes -1, which Sample replaces by its placeholder.
      MapsState.current = new MapsState.Sample((int) Math.round(step), remaining == null ? -1 : (int) Math.round(remaining),
          seconds, icon, confidence, road, now);
      result = "Maps-Navigation erkannt.";
    }
    MapsState.status = result;
    // Written for every Maps navigation notification, whatever the result. Unread values print as
    // null.
    MapsState.diagnostic = "Maps-Diagnose " + new SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(new Date(now))
        + "\nTitel: " + title + "\nText: " + road + "\nUntertext: " + summary
        + "\nPfeil: " + arrow + " · Displaysymbol " + icon
        + "\nGelesen: " + step + " m · " + remaining + " m · " + seconds + " s\nErgebnis: " + result;
  }

  @Override
  public void onNotificationRemoved(final StatusBarNotification item) {
    if (item == null || !MAPS.equals(item.getPackageName()) || !item.getKey().equals(navigationKey)) return;
    navigationKey = null;
    MapsState.current = null;
    MapsState.status = "Google-Maps-Navigation beendet.";
  }

  @Override
  public void onDestroy() {
    if (model != null) model.close();
    model = null;
    super.onDestroy();
  }

  private static String text(final Bundle extras, final String key) {
    // Missing extras or keys give null, which clean turns into an empty string.
    final CharSequence value = extras == null ? null : extras.getCharSequence(key);
    return value == null ? null : value.toString();
  }

  /** Draws the icon at the model's size and scores it; the ink of a pixel is its opacity. */
  private float[] classify(final Icon icon) throws Exception {
    if (icon == null) throw new IllegalArgumentException("kein Symbol");
    final Drawable drawable = icon.loadDrawable(this);
    if (drawable == null) throw new IllegalArgumentException("Symbol nicht ladbar");
    final Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
    // The drawable is scaled to fill 24 x 24 whatever its own size.
    drawable.setBounds(0, 0, SIZE, SIZE);
    drawable.draw(new Canvas(bitmap));
    final float[][][][] input = new float[1][SIZE][SIZE][1];
    for (int y = 0; y < SIZE; y++) {
      // Only the alpha byte counts, and colour is ignored. Opaque 0xFF gives 1.0, and 0x80 gives
      // about 0.502.
      for (int x = 0; x < SIZE; x++) input[0][y][x][0] = (bitmap.getPixel(x, y) >>> 24) / 255f;
    }
    bitmap.recycle();
    // One row of CLASSES scores for the single input image.
    final float[][] output = new float[1][CLASSES];
    model().run(input, output);
    return output[0];
  }

  private Interpreter model() throws Exception {
    if (model != null) return model;
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (InputStream in = getAssets().open(MODEL)) {
      final byte[] buffer = new byte[8192];
      // Copies the whole asset, since the interpreter needs the model in memory.
      for (int read; (read = in.read(buffer)) > 0; ) bytes.write(buffer, 0, read);
    }
    // TensorFlow Lite needs a direct buffer in native byte order.
    final ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.size()).order(ByteOrder.nativeOrder());
    // Rewound so the interpreter reads from the first byte, not from after the put.
    buffer.put(bytes.toByteArray()).rewind();
    model = new Interpreter(buffer);
    return model;
  }
}
