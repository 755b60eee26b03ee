/*
 * Version constants for this module, held as fixed compile-time values.
 */
package com.tencent.gcloud.gpm;

public final class GPMBuildConfig {
    public static final String VERSION_NAME = "8.3.9.2.3.3";
    public static final int VERSION_CODE = 839;
    public static final int SUB_VERSION_CODE = 20251209;
}
