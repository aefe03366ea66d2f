package com.ea.eadp.browserprovider;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String BUILD_TYPE = "android-arm-clang-opt";
  public static final String LIBRARY_PACKAGE_NAME = "com.ea.eadp.browserprovider";
}
