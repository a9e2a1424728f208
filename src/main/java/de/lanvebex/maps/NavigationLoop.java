/*
 * Decides once a tick whether the scooter's display navigates: it starts the display when armed,
 * the listener is ready and a recognised, recent sample exists, sends that sample on every tick,
 * and stops the display as soon as any of those is missing.
 */
package de.lanvebex.maps;

/** Drives one display from samples. Used from one thread only. */
final class NavigationLoop {
  /** The scooter's display. */
  interface Display {
    void start() throws Exception;
    void stop() throws Exception;
    void update(MapsState.Sample sample, int icon) throws Exception;
  }

  /** A sample older than this no longer counts as current navigation. */
  static final long STALE = 120_000L;

  private final Display display;
  private boolean active;

  NavigationLoop(final Display display) {
    this.display = display;
  }

  void tick(final boolean armed, final boolean listenerReady, final MapsState.Sample sample,
      final long now) throws Exception {
    if (!armed || !listenerReady || sample == null || sample.icon < 0 || now - sample.time > STALE) {
      stop();
      return;
    }
    if (!active) {
      display.start();
      active = true;
    }
    display.update(sample, sample.icon);
  }

  /** Stops the display if it navigates; otherwise nothing is sent. */
  void stop() throws Exception {
    if (!active) return;
    active = false;
    display.stop();
  }

  boolean active() {
    return active;
  }
}
