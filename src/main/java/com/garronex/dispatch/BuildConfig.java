package com.garronex.dispatch;

/**
 * Constants for the current build.
 */
public final class BuildConfig {
  public static final String APPLICATION_ID = "com.garronex.dispatch";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 8;
  public static final String VERSION_NAME = "1.6";
}
