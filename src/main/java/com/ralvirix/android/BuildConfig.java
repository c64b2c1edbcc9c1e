package com.ralvirix.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public final static boolean DEBUG = false;
    public final static String LIBRARY_PACKAGE_NAME = "com.ralvirix.android";
    public final static String BUILD_TYPE = "release";
}
