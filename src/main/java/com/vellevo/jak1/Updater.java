package com.vellevo.jak1;

import android.content.Context;

/**
 * Checks for newer lists and releases.
 */
final class Updater {
    /**
     * Only static helpers; no instances.
     */
    private Updater() {
    }

    /** Whether the mod lists are read by themselves on first view; on by default. */
    static boolean autoCheck(Context context) {
        return context.getSharedPreferences(GameOptionsActivity.PREFS, Context.MODE_PRIVATE)
                .getBoolean("autoCheck", true);
    }
}
