package app.support.base.common.util;

/**
 * Parses values of record_config.cfg; a missing or malformed value gives the default.
 */
public class ConfigValueParser {

  public static Integer parseInt(String value, int defValue) {
    try {
      return Integer.valueOf(value.trim());
    } catch (RuntimeException e) {
      return defValue;
    }
  }

  public static Float parseFloat(String value, float defValue) {
    try {
      return Float.valueOf(value.trim());
    } catch (RuntimeException e) {
      return defValue;
    }
  }

  /**
   * "true"/"1" and "false"/"0" in any case; anything else gives the default.
   */
  public static boolean parseBoolean(String value, boolean defValue) {
    String text = value == null ? "" : value.trim();
    if (text.equalsIgnoreCase("true") || text.equals("1")) {
      return true;
    }
    if (text.equalsIgnoreCase("false") || text.equals("0")) {
      return false;
    }
    return defValue;
  }
}
