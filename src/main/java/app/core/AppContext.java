package app.core;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * The host activity and application context, recorded by ScreenRecordAssistant.initScreenRecord,
 * and the main thread every panel runs on.
 */
public class AppContext {
  public static volatile Activity activity;
  public static volatile Context context;
  public static final Handler handler = new Handler(Looper.getMainLooper());

  public static Context getContext() {
    return context;
  }

  /**
   * Runs the task at once on the main thread, else posts it there.
   */
  public static void runOnUiThread(Runnable task) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
      task.run();
    } else {
      handler.post(task);
    }
  }

  /**
   * The host app's targetSdkVersion, 0 before initScreenRecord.
   */
  public static int getTargetSdkVersion() {
    return context == null ? 0 : context.getApplicationInfo().targetSdkVersion;
  }
}
