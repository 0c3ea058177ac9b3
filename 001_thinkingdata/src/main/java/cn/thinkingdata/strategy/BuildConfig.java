package cn.thinkingdata.strategy;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String LIBRARY_PACKAGE_NAME = "cn.thinkingdata.strategy";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.3.1";
}
