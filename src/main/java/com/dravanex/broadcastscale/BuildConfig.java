package com.dravanex.broadcastscale;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.dravanex.broadcastscale";
  public static final String BUILD_TYPE = "release";
}
