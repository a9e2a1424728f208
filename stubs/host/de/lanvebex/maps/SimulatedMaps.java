/*
 * STAND-IN for Google Maps, which cannot run here, together with the part of Android that hands
 * its notifications to a notification listener. It posts turn-by-turn notifications as Maps does
 * (package com.google.android.apps.maps, category navigation, distance to the turn as title, road
 * as text, remaining time and distance as sub text, the arrow as large icon) to the app's own
 * MapsNotification service, and removes them when navigation ends. The arrow is drawn in the shape
 * that the display uses for the given icon code.
 */
package de.lanvebex.maps;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** Simulated Google Maps navigation notifications. */
final class SimulatedMaps {
  private static final int ID = 1;
  private final Context context;
  private final ServiceController<MapsNotification> listener;
  private StatusBarNotification current;

  /** Binds the app's notification listener, as Android does once access is granted. */
  SimulatedMaps(final Context context) {
    this.context = context;
    listener = Robolectric.buildService(MapsNotification.class).create();
    listener.get().onListenerConnected();
  }

  /** Posts or updates the navigation notification; arrow -1 posts it without an arrow. */
  void post(final int arrow, final String title, final String road, final String subText) {
    final Notification.Builder builder = new Notification.Builder(context, "navigation")
        .setSmallIcon(android.R.drawable.ic_dialog_map)
        .setCategory(Notification.CATEGORY_NAVIGATION)
        .setContentTitle(title).setContentText(road).setSubText(subText).setOngoing(true);
    if (arrow >= 0) builder.setLargeIcon(Icon.createWithBitmap(arrow(arrow)));
    current = new StatusBarNotification(MapsNotification.MAPS, MapsNotification.MAPS, ID, null,
        Process.myUid(), Process.myPid(), builder.build(), Process.myUserHandle(), null, System.currentTimeMillis());
    listener.get().onNotificationPosted(current);
  }

  /** Ends navigation: Maps removes its notification. */
  void end() {
    if (current != null) listener.get().onNotificationRemoved(current);
    current = null;
  }

  /** Unbinds the listener. */
  void close() {
    listener.get().onListenerDisconnected();
    listener.destroy();
  }

  private Bitmap arrow(final int icon) {
    final TurnIcon view = new TurnIcon(context);
    view.set(icon, Color.WHITE);
    final int size = 96;
    view.measure(View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY));
    view.layout(0, 0, size, size);
    final Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(bitmap));
    return bitmap;
  }
}
