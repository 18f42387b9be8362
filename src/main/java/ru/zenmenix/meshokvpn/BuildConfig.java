package ru.zenmenix.meshokvpn;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "ru.zenmenix.meshokvpn.ltetest";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "0.8.27";
    public static final int VERSION_CODE = 31;
    public static final boolean LEGACY_LTE_PACKAGE = true;
}
