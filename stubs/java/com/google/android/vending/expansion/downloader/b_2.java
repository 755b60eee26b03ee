/*
 * Stand-in for the Google Play APK-expansion downloader library's DownloaderClientMarshaller (shrunk
 * name b_2): startDownloadServiceIfRequired.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;

public class b_2 {
    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int LVL_CHECK_REQUIRED = 1;
    public static final String EXTRA_PENDING_INTENT = "EPI";

    /**
     * Starts the downloader service unless the main expansion file of this version is already in
     * the app's OBB folder.
     */
    public static int a(Context context, Intent notificationIntent, Class<?> serviceClass)
            throws PackageManager.NameNotFoundException {
        int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        File obb = new File(obbDir(context), "main." + versionCode + "." + context.getPackageName() + ".obb");
        if (obb.exists()) {
            return NO_DOWNLOAD_REQUIRED;
        }
        Intent service = new Intent(context, serviceClass);
        service.putExtra(EXTRA_PENDING_INTENT, notificationIntent);
        context.startService(service);
        return LVL_CHECK_REQUIRED;
    }

    /** Where the expansion files of the app are kept: Android/obb/<package> on shared storage. */
    public static File obbDir(Context context) {
        return new File(Environment.getExternalStorageDirectory(), "Android/obb/" + context.getPackageName());
    }
}
