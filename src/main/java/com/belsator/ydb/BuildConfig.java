package com.belsator.ydb;

/**
 * What the Android build generates for the app: the same fields as the manifest's version.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.belsator.ydb";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0.0";
}
