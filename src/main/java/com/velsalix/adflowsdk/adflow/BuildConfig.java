package com.velsalix.adflowsdk.adflow;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.velsalix.adflowsdk.adflow";
  public static final String BUILD_TYPE = "release";
  public static final String SDK_VERSION = "3.0.3";
  public static final String BASE_URL = "https://api.sdk-host.example/api/";
  public static final String TELEMETRY_BASE_URL = "https://track.sdk-host.example";
  public static final String LEAD_MANAGER_BASE_URL = "https://leads.sdk-host.example/";
}
