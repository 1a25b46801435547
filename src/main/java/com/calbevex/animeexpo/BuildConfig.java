package com.calbevex.animeexpo;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.calbevex.animeexpo";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "global";
  public static final int VERSION_CODE = 17;
  public static final String VERSION_NAME = "1.0";
}
