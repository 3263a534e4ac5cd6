package com.ralsaro.ketiplaylite;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ralsaro.ketiplaylite";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "projector";
  public static final int VERSION_CODE = 4298;
  public static final String VERSION_NAME = "42.9.8";
}
