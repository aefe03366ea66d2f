package com.ea.EAIO;

public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String LIBRARY_PACKAGE_NAME = "com.ea.EAIO";
  public static final String BUILD_TYPE = "android-arm-clang-opt";
}
