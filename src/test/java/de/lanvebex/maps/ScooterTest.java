package de.lanvebex.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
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

/** Jobs run from MainActivity's buttons against the simulated G3. */
@RunWith(RobolectricTestRunner.class)
public class ScooterTest {
  private final Host host = new Host();
  private final SimulatedG3 scooter = new SimulatedG3();
  private ActivityController<MainActivity> controller;

  @Before
  public void open() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    scooter.advertise(RuntimeEnvironment.getApplication());
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    host.run();
  }

  @After
  public void close() throws Exception {
    if (ConnectService.instance != null) {
      ConnectService.instance.disconnect();
      host.waitFor(() -> ConnectService.instance == null, 10);
    }
    controller.pause().stop().destroy();
  }

  @Test
  public void searchPairsWithPowerButtonThenReconnectsWithSavedKey() throws Exception {
    click("Roller suchen");
    click("Ninebot MAX G3 · Gerät 1");
    host.waitFor(() -> ConnectService.status.contains("Power-Taste"), 10);
    assertTrue(texts().contains("Jetzt Power-Taste kurz drücken"));
    scooter.pressPower();
    host.waitFor(() -> ConnectService.connected, 10);
    assertTrue(ConnectService.logs().contains("Gekoppelt mit " + SimulatedG3.NAME));
    host.waitFor(() -> MainActivity.knownLevel == 2, 5);

    click("Verbindung trennen");
    host.waitFor(() -> ConnectService.instance == null, 10);
    click("Mit letztem Roller verbinden");
    host.waitFor(() -> ConnectService.connected, 10);
    assertTrue(ConnectService.status, ConnectService.logs().contains("Angemeldet bei " + SimulatedG3.NAME));
  }

  private void click(String label) throws Exception {
    host.waitFor(() -> find(controller.get().getWindow().getDecorView(), label) != null, 5);
    View view = find(controller.get().getWindow().getDecorView(), label);
    while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
    assertTrue(label, view.isEnabled());
    view.performClick();
    host.run();
  }

  private static View find(View view, String label) {
    if (view.getVisibility() != View.VISIBLE) return null;
    if (view instanceof TextView && label.equals(((TextView) view).getText().toString())) return view;
    if (view instanceof ViewGroup) {
      for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
        View found = find(((ViewGroup) view).getChildAt(index), label);
        if (found != null) return found;
      }
    }
    return null;
  }

  private String texts() {
    StringBuilder result = new StringBuilder();
    collect(controller.get().getWindow().getDecorView(), result);
    return result.toString();
  }

  private static void collect(View view, StringBuilder result) {
    if (view instanceof TextView) result.append(((TextView) view).getText()).append('\n');
    if (view instanceof ViewGroup) {
      for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) collect(((ViewGroup) view).getChildAt(index), result);
    }
  }
}
