package com.dalvovel.net;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.dalvovel.net";
  public static final String BUILD_TYPE = "release";
  public static final String OS = "android";
  public static final String SDK_VERSION = "5.0.8";
  public static final String SDK_VERSION_CODE = "43";
  public static final String TRACKER_URL = "https://tracker.example";
  public static final String ERROR_REPORT_URL = "https://error-report.example";
  public static final String MFTC_URL = "https://mftc.example";
  public static final String EIDS_URL = "https://eids.example";

}
