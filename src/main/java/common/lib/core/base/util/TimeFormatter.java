/*
 * Turns a count of seconds into a zero-padded clock string; any parts value other than 3 gives two
 * parts.
 */
package common.lib.core.base.util;

import java.util.Locale;

public class TimeFormatter {

  /**
   * Formats seconds as "mm:ss" (parts 2) or "hh:mm:ss" (parts 3).
   */
  public static String format(int seconds, int parts) {
    int hours = seconds / 3600;
    // With two parts minutes are not capped: 3725 s gives 62:05.
    int minutes = parts == 3 ? seconds % 3600 / 60 : seconds / 60;
    if (parts == 3) {
      return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds % 60);
    }
    return String.format(Locale.US, "%02d:%02d", minutes, seconds % 60);
  }
}
