/*
 * Finds resource ids by name and type in the context's own package.
 */
package com.syrotro.gcloud.msdk.popup.utils;

import android.content.Context;

/**
 * Looks up the app's resources by name.
 */
public class ResUtils {

    public static int getLayoutId(Context context, String name) {
        // getIdentifier returns 0 when no resource of that name and type exists.
        return context.getResources().getIdentifier(name, "layout", context.getPackageName());
    }

    public static int getId(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }
}
