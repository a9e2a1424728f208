/*
 * START PROGRAM for the README, not a test: runs the app under Robolectric (the host) with the
 * stand-ins SimulatedG3, SimulatedMaps, Host and the arrow model, as a user would: search, pair by
 * the simulated power button, receive a Google Maps turn hint on the G3 display. It then writes the
 * rendered main screen to target/main-screen.png.
 */
package de.lanvebex.maps;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/** Starts the app against the simulated scooter and Maps and saves a picture of its screen. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
  private final Host host = new Host();

  @Test
  public void start() throws Exception {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    final SimulatedG3 scooter = new SimulatedG3();
    scooter.advertise(RuntimeEnvironment.getApplication());
    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    final View screen = controller.get().getWindow().getDecorView();
    host.run();
    host.click(screen, "Roller suchen");
    host.click(screen, "Ninebot MAX G3 · Gerät 1");
    host.waitFor(() -> ConnectService.status.contains("Power-Taste"), 10);
    scooter.pressPower();
    host.waitFor(() -> ConnectService.connected, 10);
    final SimulatedMaps maps = new SimulatedMaps(RuntimeEnvironment.getApplication());
    maps.post(3, "250 m", "Lindenallee", "6 Min. · 1,8 km · 14:05");
    host.waitFor(() -> scooter.guidanceFrames > 0 && Host.find(screen, "Navigation ans G3 aktiv.") != null, 10);
    System.out.println("G3-Display: Pfeil " + scooter.icon + ", " + scooter.step + " m, " + scooter.road);

    final int width = screen.getWidth();
    screen.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    screen.layout(0, 0, width, screen.getMeasuredHeight());
    final Bitmap bitmap = Bitmap.createBitmap(width, screen.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(bitmap));
    final File file = new File("target/main-screen.png");
    try (OutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Hauptbildschirm: " + file.getAbsolutePath());

    maps.end();
    maps.close();
    ConnectService.instance.disconnect();
    host.waitFor(() -> ConnectService.instance == null, 10);
    controller.pause().stop().destroy();
  }
}
