/*
 * Stand-in for the Android support library's ActivityCompat (shrunk name a_2): the runtime permission
 * request, handed to the framework's own Activity.requestPermissions.
 */
package android.support.v4.app;

import android.app.Activity;

public class a_2 {

    public static void a(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    /** ActivityCompat.OnRequestPermissionsResultCallback. */
    public interface b_2 {
        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }
}
