/*
 * Returns device identifiers, preferring the 64-character values saved in shared preferences under
 * UIDV8 and XIDV8, and generating a new one through IdGenerator when the stored value is absent or
 * of any other length.
 */
package com.belmeno.mgpa.gradish;

import com.belmeno.mgpa.toolkit.util.SharedPrefUtil;

import java.util.concurrent.ConcurrentHashMap;

public abstract class DeviceIds {
    private final static String TAG = LogTags.TAG_PREFIX;
    private static String uidCache = "";
    private static ConcurrentHashMap xidCache = new ConcurrentHashMap();

    public static String getUid() {
        String uid = SharedPrefUtil.get("UIDV8", null);
        if (uid == null || uid.length() != 64) {
            uid = IdGenerator.generateUid();
        }
        return uid;
    }

    public static String getXid() {
        String xid = SharedPrefUtil.get("XIDV8", null);
        if (xid == null || xid.length() != 64) {
            xid = IdGenerator.generateXid();
        }
        return xid;
    }

    /**
     * Checks XIDV8 the same way as getXid but uses IdGenerator's fallback generator, and the
     * result is not written back to preferences here.
     */
    public static String getXidFallback() {
        String xid = SharedPrefUtil.get("XIDV8", null);
        if (xid == null || xid.length() != 64) {
            xid = IdGenerator.generateXidFallback();
        }
        return xid;
    }
}
