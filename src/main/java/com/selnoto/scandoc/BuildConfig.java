package com.selnoto.scandoc;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.selnoto.scandoc";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.0.1.106";
  public static final int VERSION_CODE = 106;
}
