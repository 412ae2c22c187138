package com.lorrazo.player;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "app.viplus.player";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.11";
  public static final int VERSION_CODE = 11;
}
