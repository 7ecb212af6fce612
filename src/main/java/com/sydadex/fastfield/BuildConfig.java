package com.sydadex.fastfield;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.sydadex.fastfieldoptimos";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "Optimos";
  public static final int VERSION_CODE = 91;
  public static final String VERSION_NAME = "2.0.91";
}
