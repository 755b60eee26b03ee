package com.syrotro.gcloud.msdk.popup.utils;

import android.net.Uri;

public class CommonUtils {
    private static final String[] SYSTEM_SCHEMES = {"tel", "sms", "smsto", "mailto", "geo", "market"};

    /**
     * Whether the url opens a system app (phone, messages, mail, maps, store) rather than a page.
     */
    public static boolean isSystemScheme(String url) {
        String scheme = url == null ? null : Uri.parse(url).getScheme();
        if (scheme == null) {
            return false;
        }
        for (String system : SYSTEM_SCHEMES) {
            if (system.equalsIgnoreCase(scheme)) {
                return true;
            }
        }
        return false;
    }
}
