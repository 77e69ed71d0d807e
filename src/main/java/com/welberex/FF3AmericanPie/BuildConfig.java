package com.welberex.FF3AmericanPie;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.welberex.FF3AmericanPie";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "Phone";
  public static final int VERSION_CODE = 1015;
  public static final String VERSION_NAME = "1.3";
}
