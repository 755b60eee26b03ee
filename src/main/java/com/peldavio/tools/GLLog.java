/*
 * Writes log lines under the "GLSDK" tag, prefixed with the calling file and line. Debug lines
 * stay silent until setDebugEnable(true); errors are always written.
 */
package com.peldavio.tools;

import android.util.Log;

public class GLLog {
    private static boolean isDebugEnable = false;

    private final static String TAG = "GLSDK";

    public static void d(String strLog) {
        if (isDebugEnable) Log.d(TAG, formatLogMessage(strLog));
    }

    public static void e(String errLog) {
        Log.e(TAG, formatLogMessage(errLog));
    }

    private static String formatLogMessage(String strLog) {
        String strFormattedLog = strLog;
        StackTraceElement[] stes = new Throwable().getStackTrace();
        if (stes.length >= 2) {
            // Index 0 is formatLogMessage, 1 is d or e, and 2 is the code that called d or e.
            StackTraceElement ste = stes[2];
            strFormattedLog = "[" + ste.getFileName() + ":" + ste.getLineNumber() + "] " + strLog;
        }

        return strFormattedLog;
    }

    public static void setDebugEnable(boolean bEnable) {
        isDebugEnable = bEnable;
    }
}
