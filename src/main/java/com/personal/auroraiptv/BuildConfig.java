package com.personal.auroraiptv;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.personal.auroraiptv";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "0.1.1";
  public static final String UPDATE_MANIFEST_URL = "https://app-updates.example/download/latest.json";
  public static final boolean ENABLE_SIDELOAD_UPDATES = true;
  public static final boolean ENABLE_REVENUECAT = false;
  public static final String REVENUECAT_API_KEY = "REVENUECAT_API_KEY_PLACEHOLDER";
}
