package com.evnenor;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.evnenor.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "production";
  public static final int VERSION_CODE = 7;
  public static final String VERSION_NAME = "1.11.0";
  public static final String LEGAL_BASE_URL = "https://app.sample-vendor.example/";
  public static final String PURCHASE_PACKAGE_PRODUCT_PREFFIX = "com.evnenor.app.";
  public static final String REVENUECAT_APPLE_API_KEY = "REVENUECAT_APPLE_API_KEY_PLACEHOLDER";
  public static final String SENTRY_ENVIRONMENT = "production";
  public static final String WEB_APP_URL = "https://app.sample-vendor.example";
  public static final boolean IS_EDGE_TO_EDGE_ENABLED = true;
  public static final boolean IS_HERMES_ENABLED = true;
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = true;
}
