/*
 * Checks a FastSwitchInfo before use, accepting it only when it is non-null and its group lies
 * between 1 and 31, and logging an error to the NPMFastSwitch tag otherwise.
 */
package com.mediatek.networkpolicymanager.sdk.fastswitch;

import android.util.Log;

import network.policy.fastswitch.service.FastSwitchService;

public final class FastSwitchChecker {
    public static FastSwitchChecker sInstance;
    public static final Object lock = new Object();

    public static boolean isSupportedInfo(FastSwitchInfo info, FastSwitchService service) {
        String message;
        if(info != null) {
            // Both bounds are checked, so group 0 and group 32 are both rejected, while 1 and 31
            // pass.
            if(info.group < 32 && info.group >= 1) {
                return true;
            }

            message = "[FastSwitch]: Unsupported group " + info.group;
            Log.e("NPMFastSwitch", "JXNPSSDK: null:" + message);
            return false;
        }

        // Only reached when info is null; the service argument is not read anywhere in this
        // method.
        StringBuilder builder = new StringBuilder("[FastSwitch]: info is null:");
        builder.append(info == null);
        builder.append(", service is null:");
        builder.append(false);
        message = builder.toString();
        Log.e("NPMFastSwitch", "JXNPSSDK: null:" + message);
        return false;
    }
}
