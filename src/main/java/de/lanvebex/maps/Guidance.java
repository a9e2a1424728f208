/*
 * Parses distance and duration text into meters and seconds, and maps Android maneuver codes to
 * display icon numbers. Each parser returns null rather than guessing when the input has no match
 * or is ambiguous or out of range.
 */
package de.lanvebex.maps;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Guidance {
  /**
   * Converts the first number followed by a unit: "1,5 km" gives 1,500, "2 mi" gives 3,218.688 and
   * "300 ft" gives 91.44. The lookbehind skips numbers that are glued to letters or digits, and
   * non-breaking spaces count as spaces.
   */
  public static Double meters(String value) {
    if (value == null) return null;
    Matcher matcher = Pattern.compile("(?iu)(?<![\\p{L}\\d])([0-9]+(?:[.,][0-9]+)?)\\s*(km|mi|m|ft)\\b")
        .matcher(value.replace('\u00a0', ' '));
    if (!matcher.find()) return null;
    // Genau drei Nachkommastellen können ein Tausendertrennzeichen sein; solche Werte werden ignoriert statt geraten.
    if (matcher.group(1).matches(".*[.,]\\d{3}")) return null;
    double number = Double.parseDouble(matcher.group(1).replace(',', '.'));
    String unit = matcher.group(2).toLowerCase(Locale.ROOT);
    return number * (unit.equals("km") ? 1_000 : unit.equals("mi") ? 1_609.344 : unit.equals("ft") ? 0.3048 : 1);
  }

  /**
   * Sums every number-and-unit pair, so "1 h 20 min" gives 3,600 + 1,200 = 4,800. A bare "m" is
   * not a unit here, a number after a decimal separator is skipped, and text with no pair returns null.
   */
  public static Integer seconds(String value) {
    if (value == null) return null;
    Matcher matcher = Pattern.compile(
        "(?iu)(?<![\\d.,])(\\d+)\\s*(hours?|hrs?|h|std\\.?|godz\\.?|minutes?|mins?|min|seconds?|secs?|sek\\.?|s)\\b")
        .matcher(value);
    long total = 0; boolean found = false;
    while (matcher.find()) {
      String unit = matcher.group(2).toLowerCase(Locale.ROOT);
      int factor = unit.startsWith("h") || unit.startsWith("std") || unit.startsWith("godz") ? 3_600
          : unit.startsWith("min") ? 60 : 1;
      int amount;
      try { amount = Integer.parseInt(matcher.group(1)); } catch (NumberFormatException error) { return null; }
      // Any single amount over 10,000, or a total beyond the int range, rejects the whole string.
      if (amount > 10_000) return null;
      total += (long) amount * factor;
      found = true;
      if (total > Integer.MAX_VALUE) return null;
    }
    return found ? (int) total : null;
  }

  /**
   * Unlisted codes return -1; for example, code 9 is neither listed nor inside either range, so it
   * returns -1.
   */
  public static int ninebotIcon(int androidManeuver) {
    switch (androidManeuver) {
      case 2: return 9;
      case 3: case 4: return 8;
      case 5: case 6: case 14: case 16: case 18: return 5;
      case 7: return 3;
      case 8: return 7;
      case 10: case 11: case 15: case 17: case 19: return 4;
      case 12: return 2;
      case 13: return 6;
      case 21: return 15;
      // Die Bereiche 26–41 und 42–57 teilen sich je ein Symbol.
      default:
        if (androidManeuver >= 26 && androidManeuver <= 41) return 11;
        if (androidManeuver >= 42 && androidManeuver <= 57) return 12;
        return -1;
    }
  }

  private Guidance() { }
}
