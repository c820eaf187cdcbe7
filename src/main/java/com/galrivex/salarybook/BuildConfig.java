package com.galrivex.salarybook;

/** Build constants (the Android Gradle plugin would generate this class; this build writes it by hand). */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.galrivex.salarybook";
    public static final String VERSION_NAME = "1.0.1";
    public static final int VERSION_CODE = 1;
}
