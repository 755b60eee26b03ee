/*
 * Thin wrappers over android.util.Log that write each message under the caller's tag at the
 * matching level, with an optional throwable for w and e.
 */
package com.rallaria.pandora.srp.util.log;

import android.util.Log;

/**
 * Log of the screen recorder: every line goes to logcat under the caller's tag.
 */
public class LogUtil {

  public static void v(String tag, String msg) {
    // String.valueOf turns a null message into "null", so each wrapper always passes a message
    // string.
    Log.v(tag, String.valueOf(msg));
  }

  public static void d(String tag, String msg) {
    Log.d(tag, String.valueOf(msg));
  }

  public static void i(String tag, String msg) {
    Log.i(tag, String.valueOf(msg));
  }

  public static void w(String tag, String msg) {
    Log.w(tag, String.valueOf(msg));
  }

  public static void w(String tag, String msg, Throwable tr) {
    Log.w(tag, String.valueOf(msg), tr);
  }

  public static void e(String tag, String msg) {
    Log.e(tag, String.valueOf(msg));
  }

  public static void e(String tag, String msg, Throwable tr) {
    Log.e(tag, String.valueOf(msg), tr);
  }
}
