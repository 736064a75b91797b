package com.elvalio.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.elvalio.icardio.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "icardio";
  public static final int VERSION_CODE = 181;
  public static final String VERSION_NAME = "4.22";
  public static final long BUILD_TIMESTAMP = 1526342414655L;
  public static final boolean LIVE_TRACKING_BETA_ON = true;
}
