package com.ea.eadp.facebook;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String LIBRARY_PACKAGE_NAME = "com.ea.eadp.facebook";
    public static final String BUILD_TYPE = "android-arm-clang-opt";
}
