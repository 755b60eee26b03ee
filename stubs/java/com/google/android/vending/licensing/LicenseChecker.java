/*
 * Stand-in for the Google Play licensing server and its client: it always refuses.
 */
package com.google.android.vending.licensing;

public class LicenseChecker {

    /** The licence server's answer for the package signed with publicKey: never licensed. */
    public static boolean checkAccess(String packageName, String publicKey) {
        return false;
    }
}
