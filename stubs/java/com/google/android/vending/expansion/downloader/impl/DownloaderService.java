/*
 * Stand-in for the Google Play APK-expansion downloader library's DownloaderService: before any download it
 * asks the Play licence server (the LicenseChecker stand-in) which files to fetch; the answer is a refusal,
 * so the service stops and nothing downloads.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.google.android.vending.licensing.LicenseChecker;

public abstract class DownloaderService extends Service {

    /** The app's Play licensing public key. */
    public abstract String getPublicKey();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!LicenseChecker.checkAccess(getPackageName(), getPublicKey())) {
            Log.w("LVLDL", "licence refused, nothing to download");
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
