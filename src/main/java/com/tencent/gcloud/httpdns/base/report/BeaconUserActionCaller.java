/*
 * Calls a static onUserAction method, through reflection, on a class loaded by name, so reporting
 * works only when that class can be loaded. If loading fails in the static initializer, every call
 * returns false.
 */
package com.tencent.gcloud.httpdns.base.report;

import com.tencent.gcloud.httpdns.base.log.DnsLog;

import java.lang.reflect.Method;
import java.util.Map;

final class BeaconUserActionCaller {

    private static Method onUserActionMethod = null;

    private static Class userActionClass = null;

    static {
        try {
            userActionClass = Class.forName("com.tencent.beacon.event.UserAction");
        } catch (Exception e) {
            DnsLog.d("Can not find UserAction class");
        }
    }

    /**
     * Tries the seven-parameter signature first, passing true as the extra flag, then the
     * six-parameter one. The first Method found is cached in a static field for later calls, and
     * the second lookup runs only when nothing is cached yet.
     */
    public static boolean reportUserAction(String eventName, boolean realtime, long normalCost, long sampleCost, Map<String, String> params, boolean callbackFilter) {
        if (userActionClass == null) {
            return false;
        }

        try {
            if (onUserActionMethod == null) {
                onUserActionMethod = userActionClass.getMethod("onUserAction", String.class, boolean.class, long.class,
                        long.class, Map.class, boolean.class, boolean.class);
            }
            // The Boolean cast unboxes the reflective result; any failure here is swallowed and
            // control moves on to the six-parameter attempt.
            return (Boolean) onUserActionMethod.invoke(null, eventName, realtime, normalCost, sampleCost, params, callbackFilter, true);
        } catch (Exception e) {
            // fall back to the six-parameter signature
        }

        try {
            if (onUserActionMethod == null) {
                onUserActionMethod = userActionClass.getMethod("onUserAction", String.class, boolean.class, long.class,
                        long.class, Map.class, boolean.class);
            }
            return (Boolean) onUserActionMethod.invoke(null, eventName, realtime, normalCost, sampleCost, params, callbackFilter);
        } catch (Exception e) {
            DnsLog.w(e, "Call UserAction.onUserAction() failed");
        }

        return false;
    }
}
