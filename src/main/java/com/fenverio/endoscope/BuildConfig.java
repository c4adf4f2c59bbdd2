package com.fenverio.endoscope;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.fenverio.wificamera.wifiFish";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "wifiFish";
  public static final int VERSION_CODE = 98;
  public static final String VERSION_NAME = "1.3-47067c0";
}
