package cn.thinkingdata.strategy;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "cn.thinkingdata.strategy";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.4.3";
}
