package com.ea.eadp.achievements;

public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String LIBRARY_PACKAGE_NAME = "com.ea.eadp.achievements";
  public static final String BUILD_TYPE = "android-arm-clang-opt";
}
