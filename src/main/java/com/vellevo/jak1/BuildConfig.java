package com.vellevo.jak1;

/**
 * Build-time constants for this APK.
 */
public final class BuildConfig {
    public static final int VERSION_CODE = 10299;
    public static final String VERSION_NAME = "0.1.2";

    public static final boolean OPENGOAL_LAUNCHER = true;
    public static final String OPENGOAL_GAME = "launcher";

    public static final int GAME_DATA_VERSION = 2;

    public static final String GIT_COMMIT = "8c6f2c6eda06-dirty";
    public static final String BUILD_TIME = "2026-11-16 14:30 UTC";

    public static final String UPDATE_REPO = "example-dev/JakAndDaxter-Quest-VR";

    public static final String APPLICATION_ID = "dev.dalreto.vr";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
}
