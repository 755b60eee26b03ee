/*
 * Persists whether the red dot is open, in a private shared-preferences file opened once when the
 * instance is built. With no application context available, prefs stays null and setRedDotOpen
 * does nothing.
 */
package recorder.engine.media.video.settings;

import app.core.AppContext;

import android.content.Context;
import android.content.SharedPreferences;

public class RedDotPrefs {

  public SharedPreferences prefs = null;

  public static RedDotPrefs instance = new RedDotPrefs();

  public RedDotPrefs() {
    final Context app = AppContext.getContext();
    if (app != null && prefs == null) {
      prefs = app.getSharedPreferences("qmi.srp.setting", Context.MODE_PRIVATE);
    }
  }

  public void setRedDotOpen(final boolean isOpen) {
    if (prefs == null) {
      return;
    }
    prefs.edit().putBoolean("is_open_red_dot", isOpen).apply();
  }
}
