package com.galmemex.go;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.galmemex.go";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.300";
  public static final int VERSION_CODE = 300;
}
