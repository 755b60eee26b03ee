package com.tencent.gcloud.gcloud;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final String LIBRARY_PACKAGE_NAME = "com.tencent.gcloud.gcloud";
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String BUILD_TYPE = "release";
  public static final String GCLOUD_VERSION_DETAIL = "2.21.02.gcloud-dev-v2.21.2.6087f45c";
}
