/*
 * Turns an arrival phrase such as "ETA 14:05" or "ankunft um 2.05 pm" in notification text into
 * whole seconds from now until that wall-clock time in the given zone. It returns null when
 * nothing matches, the time is invalid, or the time lies more than 12 hours ahead.
 */
package de.lanvebex.maps;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Extracts arrival wall-clock times from navigation notification text.
 */
final class ArrivalTime {
  // `·`/`•` separate segments of the notification text; a phrase may start
  // at the beginning or right after one of them.
  private static final Pattern CLOCK =
      Pattern.compile("(?iu)(?:^|[\u00b7\u2022])\\s*"
          + "(?:arrive(?: at)?|arrival(?: at)?|ankunft(?: um)?|eta)"
          + "\\s*:?\\s*(\\d{1,2})[:.](\\d{2})\\s*(am|pm|a\\.m\\.|p\\.m\\.)?"
          + "(?=$|[\\s\u00b7\u2022])");

  private ArrivalTime() {
  }

  static Integer seconds(final String value, final long now, final TimeZone zone) {
    if (value == null || zone == null) return null;
    final Matcher clock = CLOCK.matcher(MapsNotification.clean(value));
    if (!clock.find()) return null;

    int hour = Integer.parseInt(clock.group(1));
    final int minute = Integer.parseInt(clock.group(2));
    final String meridiem = clock.group(3);
    // The regex accepts hours 0–99 and minutes 00–99, so values out of range are rejected here.
    if (minute > 59) return null;
    if (meridiem != null) {
      if (hour < 1 || hour > 12) return null;
      // 12 am becomes hour 0 and 12 pm stays 12; for example "1:15 pm" gives 13 and "12:30 am"
      // gives 0.
      hour = (hour % 12) + (meridiem.toLowerCase(Locale.ROOT).startsWith("p") ? 12 : 0);
    } else if (hour > 23) return null;

    final Calendar today = Calendar.getInstance(zone);
    today.setTimeInMillis(now);
    // Non-lenient, so a wall-clock time that cannot exist makes getTimeInMillis throw instead of
    // being shifted.
    today.setLenient(false);
    today.set(Calendar.HOUR_OF_DAY, hour);
    today.set(Calendar.MINUTE, minute);
    today.set(Calendar.SECOND, 0);
    today.set(Calendar.MILLISECOND, 0);
    try {
      long delta = today.getTimeInMillis() - now;
      // A time within the last minute still counts as arriving now.
      if (delta < 0 && delta > -60_000) return 0;
      // Example: at 23:50 an arrival of 00:10 gives about -23h40m for today, so the next day is
      // used and delta becomes 20 minutes, which is returned as 1200.
      if (delta < 0) {
        today.add(Calendar.DAY_OF_MONTH, 1);
        delta = today.getTimeInMillis() - now;
      }
      if (delta < 0 || delta > 12L * 60 * 60_000) return null;
      return (int) ((delta + 999) / 1000); // round up to whole seconds
    } catch (final IllegalArgumentException invalidWallClock) {
      return null; // wall-clock time does not exist in this zone (DST)
    }
  }
}
