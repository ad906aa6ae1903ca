package com.akamai.android.sdk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "com.akamai.android.sdk";
  @Deprecated
  public static final String APPLICATION_ID = "com.akamai.android.sdk";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "production";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "20.41.25";
  // Fields from default config.
  public static final String gitCommit = "77c5fb7224baacc8931c07f1ef73fcd6eeef6caa";
}
