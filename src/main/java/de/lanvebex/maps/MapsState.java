/*
 * What the notification listener last read from Google Maps, published to the service and the
 * screen through static volatile fields. current is null while no complete navigation hint is
 * known; status and diagnostic describe the last notification for the user.
 */
package de.lanvebex.maps;

/** Latest Google Maps navigation state. */
final class MapsState {
  /** Sent as the remaining distance when Maps shows none: 1337 km. */
  static final int PLACEHOLDER = 1_337_000;

  static volatile Sample current;
  static volatile String status = "Warte auf Google-Maps-Navigation.";
  static volatile boolean listenerReady;
  static volatile String diagnostic = "Noch keine Maps-Benachrichtigung gelesen.";

  private MapsState() {
  }

  /** One navigation hint: meters to the turn, remaining meters and seconds, display icon. */
  static final class Sample {
    final int step;
    final int remaining;
    final int seconds;
    final int icon;
    /** How sure the arrow recognition is, from 0 to 1. */
    final float confidence;
    final String road;
    /** Wall-clock time at which the hint was read. */
    final long time;
    /** True when the remaining distance was unknown and the placeholder stands in for it. */
    final boolean distancePlaceholder;

    /** A negative remaining distance means unknown. */
    Sample(final int step, final int remaining, final int seconds, final int icon,
        final float confidence, final String road, final long time) {
      this.step = step;
      this.distancePlaceholder = remaining < 0;
      this.remaining = remaining < 0 ? PLACEHOLDER : remaining;
      this.seconds = seconds;
      this.icon = icon;
      this.confidence = confidence;
      this.road = road;
      this.time = time;
    }
  }
}
