package com.calbelor.app;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.calbelor.app.mmgchat";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "lite";
    public static final int VERSION_CODE = 93;
    public static final String VERSION_NAME = "8.7";
}
