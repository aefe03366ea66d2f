package com.ea.eadp.googleplay;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String LIBRARY_PACKAGE_NAME = "com.ea.eadp.googleplay";
    public static final String BUILD_TYPE = "android-arm-clang-opt";
}
