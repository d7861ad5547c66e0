package ru.pelraro.search;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "ru.pelraro.search";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 41;
    public static final String VERSION_NAME = "2.41";
    // Fields from default config.
    public static final boolean PROJECT_DEBUG = false;
    public static final String VOICE_LANGUAGE = "";
    public static final String DEFAULT_GP = "700005";
}
