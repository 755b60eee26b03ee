/*
 * Reads manifest meta-data, either from the calling activity's own entry (readFromACT) or from the
 * application entry. The application readFromAppLN has String, boolean and int overloads. Each
 * loads the package info with GET_META_DATA, reads its metaData bundle and returns the default
 * when the bundle, the key or the lookup is missing. The overload is picked by the default's type:
 * readFromAppLN(ctx, key, "") reads a string and readFromAppLN(ctx, key, 0) reads an int.
 */
package com.peldavio.tools;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class MetaDataUtils {

    public static String readFromACT(Context context, String key, String defaultValue) {
        final PackageManager pm = context.getPackageManager();
        String res = defaultValue;
        // Only an Activity context can read anything here; any other context gets defaultValue
        // straight back.
        if (context instanceof Activity) {
            Activity act = (Activity) context;
            ComponentName name = act.getComponentName();
            PackageItemInfo appInfo = null;
            try {
                appInfo = pm.getActivityInfo(name, PackageManager.GET_META_DATA);
                Bundle bundle = appInfo.metaData;
                if (bundle != null) res = bundle.getString(key, defaultValue);
            } catch (PackageManager.NameNotFoundException e) {
                GLLog.d(e.getMessage());
            }
        }
        return res;
    }

    public static String readFromAppLN(Context context, String key, String defaultValue) {
        String res = defaultValue;
        PackageManager pm = context.getPackageManager();
        if (pm != null) {
            try {
                PackageItemInfo appInfo = pm.getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);

                Bundle bundle = appInfo.metaData;

                // Bundle.getString returns the default when the stored value is not a String. A
                // numeric meta-data value such as android:value="123" is stored as an Integer, so
                // it reads as defaultValue here.
                if (bundle != null) res = bundle.getString(key, defaultValue);
            } catch (PackageManager.NameNotFoundException e) {
                GLLog.d(e.getMessage());
            } catch (ClassCastException e) {
                GLLog.d(e.getMessage());
            }
        }
        return res;
    }

    public static boolean readFromAppLN(Context context, String key, boolean defaultValue) {
        boolean res = defaultValue;
        PackageManager pm = context.getPackageManager();
        if (pm != null) {
            try {
                PackageItemInfo appInfo = pm.getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);

                Bundle bundle = appInfo.metaData;

                // A value stored with a type other than boolean gives defaultValue rather than an
                // exception.
                if (bundle != null) res = bundle.getBoolean(key, defaultValue);
            } catch (PackageManager.NameNotFoundException e) {
                GLLog.d(e.getMessage());
            } catch (ClassCastException e) {
                GLLog.d(e.getMessage());
            }
        }
        return res;
    }

    public static int readFromAppLN(Context context, String key, int defaultValue) {
        int res = defaultValue;
        // Unlike the String and boolean overloads, a null context returns defaultValue here
        // instead of being dereferenced.
        if (context != null) {
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                try {
                    PackageItemInfo appInfo = pm.getApplicationInfo(context.getPackageName(),
                        PackageManager.GET_META_DATA);

                    Bundle bundle = appInfo.metaData;

                    // Whole-number meta-data is stored as an Integer and read here. A non-numeric
                    // value such as "abc" is stored as a String and gives defaultValue.
                    if (bundle != null) res = bundle.getInt(key, defaultValue);
                } catch (PackageManager.NameNotFoundException e) {
                    GLLog.d(e.getMessage());
                } catch (Exception e) {
                    GLLog.d(e.getMessage());
                }
            }
        }
        return res;
    }
}
