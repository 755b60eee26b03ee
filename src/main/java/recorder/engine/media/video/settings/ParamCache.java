/*
 * Keeps a process-wide map from int keys to boxed values, with typed getters and setters. Each
 * getter returns the stored value only when its runtime type matches exactly. Otherwise it returns
 * the caller's default, or an empty string for strings.
 */
package recorder.engine.media.video.settings;

import android.util.SparseArray;

public class ParamCache {

  public static SparseArray<Object> values = new SparseArray<Object>();

  public static int getInt(int key, int defValue) {
    Object value = values.get(key);
    // The key must hold an Integer; a Long or Float stored under it yields defValue rather than
    // being converted.
    if (value != null && value instanceof Integer) {
      return (int) values.get(key);
    }
    return defValue;
  }

  public static long getLong(int key, long defValue) {
    Object value = values.get(key);
    // putInt stores an Integer, so reading a key written by putInt through this method gives
    // defValue.
    if (value != null && value instanceof Long) {
      return (long) values.get(key);
    }
    return defValue;
  }

  public static String getString(int key) {
    Object value = values.get(key);
    if (value != null && value instanceof String) {
      return (String) values.get(key);
    }
    return "";
  }

  public static boolean getBoolean(int key, boolean defValue) {
    Object value = values.get(key);
    if (value != null && value instanceof Boolean) {
      return (boolean) values.get(key);
    }
    return defValue;
  }

  public static void putInt(int key, int value) {
    values.put(key, value);
  }

  public static void putBoolean(int key, boolean value) {
    values.put(key, value);
  }

  public static float getFloat(int key, float defValue){
    Object value = values.get(key);
    if (value != null && value instanceof Float) {
      return (float) values.get(key);
    }
    return defValue;
  }
}
