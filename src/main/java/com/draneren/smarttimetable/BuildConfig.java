package com.draneren.smarttimetable;

/**
 * Build configuration constants.
 */
public final class BuildConfig {
    // Build flags
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String BUILD_TYPE = "debug";
    public static final String BUILD_TIMESTAMP = "20260925093519";
    
    // App information
    public static final String VERSION_NAME = "5.6.33";
    public static final int VERSION_CODE = 51533;
    public static final String APPLICATION_ID = "com.draneren.smarttimetable";
}
