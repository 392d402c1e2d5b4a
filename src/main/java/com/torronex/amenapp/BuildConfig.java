package com.torronex.amenapp;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.torronex.amenapp";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 17;
  public static final String VERSION_NAME = "17.0";
  public static final String BASE_URL = "https://backend.example/";
  public static final String ENVIRONMENT = "- PROD";
}
