/*
 * Sends a hand-made navigation hint through the same NavigationLoop as Maps: once, or on every
 * tick while repeating, optionally counting the remaining time down, until the chosen duration
 * has passed or it is stopped. Times come from SystemClock.elapsedRealtime, in milliseconds.
 */
package de.lanvebex.maps;

import java.util.Locale;

/** Manual display navigation. Used from the service's worker thread only. */
final class ManualSender {
  /** The form's values, checked. */
  static final class Config {
    final int direction;
    final String road;
    final int step;
    /** Meters, or -1 when the field is empty. */
    final int remaining;
    final int seconds;
    /** Seconds to send; 0 sends until stopped. */
    final int duration;
    final boolean repeat;
    final boolean countdown;

    private Config(final int direction, final String road, final int step, final int remaining,
        final int seconds, final int duration, final boolean repeat, final boolean countdown) {
      this.direction = direction;
      this.road = road;
      this.step = step;
      this.remaining = remaining;
      this.seconds = seconds;
      this.duration = duration;
      this.repeat = repeat;
      this.countdown = countdown;
    }

    /** Throws IllegalArgumentException with a message for the form on bad input. */
    static Config parse(final int direction, final String road, final String step, final String remaining,
        final String minutes, final String duration, final boolean repeat, final boolean countdown) {
      final double meters = number(step, "Entfernung bis zum Abbiegen", 65_535);
      if (meters != Math.rint(meters)) throw new IllegalArgumentException("Entfernung bis zum Abbiegen in ganzen Metern angeben.");
      final int distance = remaining == null || remaining.trim().isEmpty() ? -1
          : (int) Math.round(number(remaining, "Reststrecke", 6_553) * 1_000);
      final int time = (int) Math.round(number(minutes, "Restfahrzeit", 1_092) * 60);
      final double send = number(duration, "Sendedauer", 86_400);
      if (send != Math.rint(send)) throw new IllegalArgumentException("Sendedauer in ganzen Sekunden angeben.");
      return new Config(direction, road == null ? "" : road.trim(), (int) meters, distance, time, (int) send, repeat, countdown);
    }

    /** Accepts a decimal comma; the value must lie between 0 and max. */
    private static double number(final String text, final String label, final double max) {
      final double value;
      try {
        value = Double.parseDouble(text.trim().replace(',', '.'));
      } catch (final RuntimeException invalid) {
        throw new IllegalArgumentException(label + ": Zahl eintragen.");
      }
      if (!(value >= 0 && value <= max)) {
        throw new IllegalArgumentException(String.format(Locale.GERMANY, "%s: Wert von 0 bis %,.0f eintragen.", label, max));
      }
      return value;
    }
  }

  private Config config;
  private long started;
  private boolean sent;

  boolean active() {
    return config != null;
  }

  void start(final Config value, final long elapsed) {
    config = value;
    started = elapsed;
    sent = false;
  }

  /**
   * Ends the run once its duration has passed; otherwise sends the hint, on every tick when
   * repeating and only on the first one otherwise.
   */
  void tick(final NavigationLoop loop, final long now, final long elapsed) throws Exception {
    if (config == null) return;
    if (config.duration > 0 && elapsed - started >= config.duration * 1_000L) {
      stop(loop);
      return;
    }
    if (sent && !config.repeat) return;
    final int gone = (int) ((elapsed - started) / 1_000);
    final int seconds = config.countdown ? Math.max(0, config.seconds - gone) : config.seconds;
    loop.tick(true, true, new MapsState.Sample(config.step, config.remaining, seconds, config.direction, 1f, config.road, now), now);
    sent = true;
  }

  String status(final long elapsed) {
    if (config == null) return "Manuelles Senden aus.";
    final String mode = config.repeat ? "Dauersenden" : sent ? "einmal gesendet" : "einmal";
    if (config.duration == 0) return "Manuell · " + mode + " · bis Stopp";
    final long left = Math.max(0, config.duration - (elapsed - started) / 1_000);
    return "Manuell · " + mode + " · noch " + left + " s";
  }

  /** Forgets the run without touching the display. */
  void clear() {
    config = null;
  }

  /** Stops the display and forgets the run. */
  void stop(final NavigationLoop loop) throws Exception {
    if (config == null) return;
    config = null;
    loop.stop();
  }
}
