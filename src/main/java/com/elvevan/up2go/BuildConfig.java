package com.elvevan.up2go;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.elvevan.up2go";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 698;
  public static final String VERSION_NAME = "6.9.8";
}
