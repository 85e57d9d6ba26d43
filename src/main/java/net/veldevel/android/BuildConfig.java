package net.veldevel.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "net.veldevel.android";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 143;
  public static final String VERSION_NAME = "0.11.123";
  public static final String SPEED_TEST_ENDPOINTS = "[]";
}
