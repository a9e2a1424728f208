/*
 * STAND-IN for the part of Android's system that Robolectric leaves to its caller: it starts the
 * services that the app asked to start, delivering each start intent, and destroys a service once
 * it has stopped itself. With SimulatedG3 and SimulatedMaps it runs the app as a phone would.
 */
package de.lanvebex.maps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Runs the app's service lifecycle and waits for the background worker. */
final class Host {
  private ServiceController<ConnectService> service;
  private int starts;
  private long clock = System.nanoTime();

  /**
   * Moves the main thread's clock on by the real time since the last run and runs its due work,
   * delivers start intents and ends a self-stopped service.
   */
  void run() {
    final Application application = RuntimeEnvironment.getApplication();
    final long now = System.nanoTime();
    ShadowLooper.idleMainLooper(now - clock, TimeUnit.NANOSECONDS);
    clock = now;
    for (Intent intent; (intent = shadowOf(application).getNextStartedService()) != null; ) {
      if (service == null) service = Robolectric.buildService(ConnectService.class, intent).create();
      service.withIntent(intent).startCommand(0, ++starts);
    }
    if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
      service.destroy();
      service = null;
    }
    ShadowLooper.idleMainLooper();
  }

  /** Runs the host until condition holds, failing after seconds of real time. */
  void waitFor(final BooleanSupplier condition, final int seconds) throws InterruptedException {
    final long end = System.currentTimeMillis() + seconds * 1_000L;
    while (true) {
      run();
      if (condition.getAsBoolean()) return;
      if (System.currentTimeMillis() > end) throw new AssertionError("Zeitlimit: " + ConnectService.status);
      Thread.sleep(50);
    }
  }

  /** Taps the visible, enabled view on screen that shows label, as a user would, then runs the host. */
  void click(final View screen, final String label) throws InterruptedException {
    final View[] view = new View[1];
    waitFor(() -> (view[0] = find(screen, label)) != null && view[0].isEnabled(), 5);
    while (!view[0].isClickable() && view[0].getParent() instanceof View) view[0] = (View) view[0].getParent();
    view[0].performClick();
    run();
  }

  /** The first visible text view below view that shows label, or null. */
  static View find(final View view, final String label) {
    if (view.getVisibility() != View.VISIBLE) return null;
    if (view instanceof TextView && label.equals(((TextView) view).getText().toString())) return view;
    if (view instanceof ViewGroup) {
      for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
        final View found = find(((ViewGroup) view).getChildAt(index), label);
        if (found != null) return found;
      }
    }
    return null;
  }
}
