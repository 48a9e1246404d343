/*
 * Stores one-time UI flags, "welcome screen shown" and per-tooltip "shown" flags, as booleans in
 * the engine's app preferences. Only the welcome flag is also cached in memory. init loads it, and
 * getShowWelcomeScreen reads only the cache, so init must run first. Tooltip flags are read
 * straight from preferences on each call. A key that is missing reads as false, which means
 * "show".
 */
package com.dorvira.mark2.util;

import com.dorvira.android.DorviRaEngine;

/**
 * App settings
 */
public class SettingsManager {

    private static SettingsManager mInstance;

    private static String
            PREF_WELCOME_SCREEN_SHOWN = "welcome_screen_shown",
            PREF_TOOLTIP_SHOWN = "tooltip_shown";
    /**
     * These ids are appended to the tooltip key prefix. For example, TOOLTIP_LYRICS gives the key
     * "tooltip_shown_2".
     */
    public static int
            TOOLTIP_FLASH = 0,
            TOOLTIP_VOCALS = 1,
            TOOLTIP_LYRICS = 2,
            TOOLTIP_BRIGHTNESS = 3;

    private boolean mWelcomeScreenShown = false;

    /**
     * Without this call the cache stays false and getShowWelcomeScreen returns true, even if the
     * screen was already shown.
     */
    public static void init() {
        getInstance().mWelcomeScreenShown = getPreference(PREF_WELCOME_SCREEN_SHOWN);
    }

    public static SettingsManager getInstance() {
        if (mInstance == null) {
            mInstance = new SettingsManager();
        }
        return mInstance;
    }

    public static boolean getShowWelcomeScreen() {
        return !getInstance().mWelcomeScreenShown;
    }

    /**
     * Updates the cache and the stored preference together so that the two never disagree.
     */
    public static void setWelcomeScreenShown(boolean shown) {
        getInstance().mWelcomeScreenShown = shown;
        setPreference(PREF_WELCOME_SCREEN_SHOWN, shown);
    }

    public static boolean getShowTooltip(int tooltipId) {
        return !getPreference(getTooltipPrefKey(tooltipId));
    }

    public static void setTooltipShown(int tooltipId) {
        setPreference(getTooltipPrefKey(tooltipId), true);
    }

    private static String getTooltipPrefKey(int tooltipId) {
        return PREF_TOOLTIP_SHOWN + "_" + tooltipId;
    }

    /**
     * commit writes synchronously on the calling thread.
     */
    private static void setPreference(String key, boolean value) {
        DorviRaEngine.engine().appPreferences()
                .edit()
                .putBoolean(key, value)
                .commit();
    }

    private static void removePreference(String key) {
        DorviRaEngine.engine().appPreferences()
                .edit()
                .remove(key)
                .commit();
    }

    private static boolean getPreference(String key) {
        return DorviRaEngine.engine().appPreferences()
                .getBoolean(key, false);
    }

    /**
     * Only the four listed tooltip ids are cleared, so any new tooltip id must be added here to be
     * reset.
     */
    public static void resetSettings() {
        getInstance().mWelcomeScreenShown = false;
        removePreference(PREF_WELCOME_SCREEN_SHOWN);
        removePreference(getTooltipPrefKey(TOOLTIP_FLASH));
        removePreference(getTooltipPrefKey(TOOLTIP_VOCALS));
        removePreference(getTooltipPrefKey(TOOLTIP_LYRICS));
        removePreference(getTooltipPrefKey(TOOLTIP_BRIGHTNESS));
    }



}
