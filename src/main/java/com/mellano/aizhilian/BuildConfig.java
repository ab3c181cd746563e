package com.mellano.aizhilian;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.mellano.aizhilian";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 4;
    public static final String VERSION_NAME = "1.1.2";
    public static final String WEB_ENTRY_URL = "https://share.alpha.example/";
}
