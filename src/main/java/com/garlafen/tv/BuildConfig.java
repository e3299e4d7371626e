package com.garlafen.tv;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.garlafen.tv";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 7;
  public static final String VERSION_NAME = "1.6";
  public static final String DEVICE_KEY = "YOUR_DEVICE_KEY";
  public static final String SERVER_URL = "https://media-server.example";
}
