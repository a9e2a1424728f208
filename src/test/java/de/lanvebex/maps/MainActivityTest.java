/*
 * Starts MainActivity under Robolectric and checks the idle screen's texts. It then sets
 * MapsState.current to a sample and checks that the navigation card shows it once the main looper
 * has moved on a second. Texts come from a walk over the whole view tree, so hidden labels count
 * too.
 */
package de.lanvebex.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void mainScreenShowsOfflineStateAndManualSample() {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    ShadowLooper.idleMainLooper();
    List<String> texts = texts(controller.get().getWindow().getDecorView());
    assertTrue(texts.contains("Offline"));
    assertTrue(texts.contains("Keine Navigation"));
    // Either text satisfies the sound section, because which one appears depends on state this
    // test does not set.
    assertTrue(texts.contains("Soundeffekt") || texts.contains("Belegung noch nicht gelesen."));

    // Worked example for the texts below: 2400 m to the turn shows as "2,4 km", a remaining
    // distance of -1 as "Reststrecke unbekannt" and 61 s as "ca. 2 min".
    MapsState.current = new MapsState.Sample(2400, -1, 61, 3, 1f, "Hauptstraße", System.currentTimeMillis());
    try {
      ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
      texts = texts(controller.get().getWindow().getDecorView());
      assertTrue(texts.contains("2,4 km"));
      assertTrue(texts.contains("Hauptstraße"));
      assertTrue(texts.contains("Reststrecke unbekannt · ca. 2 min"));
    } finally {
      // MapsState.current is static and outlives the test, so it is cleared even when an assertion
      // fails.
      MapsState.current = null;
      controller.pause().stop().destroy();
    }
  }

  private static List<String> texts(View view) {
    List<String> result = new ArrayList<>();
    if (view instanceof TextView) result.add(((TextView) view).getText().toString());
    if (view instanceof ViewGroup) {
      for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) result.addAll(texts(((ViewGroup) view).getChildAt(index)));
    }
    return result;
  }
}
