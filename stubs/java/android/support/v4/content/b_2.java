/*
 * Stand-in for the Android support library's ContextCompat (shrunk name b_2): the permission check,
 * handed to the framework's own Context.checkSelfPermission.
 */
package android.support.v4.content;

import android.content.Context;

public class b_2 {

    public static int a(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
