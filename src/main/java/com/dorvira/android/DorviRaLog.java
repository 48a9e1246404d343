package com.dorvira.android;

import android.util.Log;

/**
 * Static logging front end. Each message is filtered by the engine's log level and, except for
 * errors, by the app's log-area bitmask.
 */
public class DorviRaLog {

    public static final int LOG_LEVEL_ERROR = 1;            // 0x01
    public static final int LOG_LEVEL_WARNING = 2;          // 0x02
    public static final int LOG_LEVEL_INFO = 4;             // 0x04
    public static final int LOG_LEVEL_VERBOSE = 8;          // 0x08
    public static final int LOG_LEVELS = 4;                 // 0x04

    /**
     * log an error message
     * @param logArea
     * @param log
     */
    public static void e(int logArea, String log) {
        DorviRaLog.e(logArea, "DorviRa SDK", log);
    }

    /**
     * log an informational message
     * @param logArea
     * @param log
     */
    public static void i(int logArea, String log) {
        DorviRaLog.i(logArea, "DorviRa SDK", log);
    }

    /**
     * log a warning message
     * @param logArea
     * @param log
     */
    public static void w(int logArea, String log) {
        DorviRaLog.w(logArea, "DorviRa SDK", log);
    }

    /**
     * log a verbose message
     * @param logArea
     * @param log
     */
    public static void v(int logArea, String log) {
        DorviRaLog.v(logArea, "DorviRa SDK", log);
    }

    /* optional */
    public static void e(int logArea, String tag, String log) {
        DorviRaLog.log(logArea, DorviRaLog.LOG_LEVEL_ERROR, tag, log);
    }

    /* optional */
    public static void i(int logArea, String tag, String log) {
        DorviRaLog.log(logArea, DorviRaLog.LOG_LEVEL_INFO, tag, log);
    }

    /* optional */
    public static void w(int logArea, String tag, String log) {
        DorviRaLog.log(logArea, DorviRaLog.LOG_LEVEL_WARNING, tag, log);
    }

    /* optional */
    public static void v(int logArea, String tag, String log) {
        DorviRaLog.log(logArea, DorviRaLog.LOG_LEVEL_VERBOSE, tag, log);
    }

    private static void log(int logArea, int logLevel, String tag, String log) {

        // should we log?
        int logEngineLevel = DorviRaEngine.engine().logLevel();
        // Levels are compared as numbers: a message passes when its level is at most the engine
        // level. For example, engine level 4 lets error (1), warning (2) and info (4) through but
        // drops verbose (8).
        if (logEngineLevel < logLevel) {
            return;
        }

        // errors are always logged
        if (logLevel == DorviRaLog.LOG_LEVEL_ERROR) {
            Log.e(tag, log);
            return;
        }

        // does the app want this logged?
        int logAreas = DorviRaEngine.engine().logAreas();
        // The log area is tested as a bitmask. For example, logAreas 5 admits areas 1 and 4, and
        // area 0 is always dropped.
        if ((logAreas & logArea) == 0) {
            return;
        }

        // log, choosing the Android level by log area
        switch (logArea) {
            // The Android priority comes from the area, not the level, so a warning in area 4 is
            // written with Log.d.
            case DorviRaEngine.LOG_MEDIA:
                Log.w(tag, log);
                break;
            case DorviRaEngine.LOG_IO:
                Log.d(tag, log);
                break;
            case DorviRaEngine.LOG_FSM:
                Log.i(tag, log);
                break;
            default:
                Log.i(tag, log);
                break;
        }
    }
}
