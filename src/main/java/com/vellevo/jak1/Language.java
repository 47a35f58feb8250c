package com.vellevo.jak1;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * The in-app language, saved as a language tag under "language" in the "precursor" preferences.
 */
final class Language {
    /**
     * Only static helpers; no instances.
     */
    private Language() {
    }

    /** base configured for the saved language, or base itself when none is saved. */
    static Context wrap(Context base) {
        String tag = base.getSharedPreferences(GameOptionsActivity.PREFS, Context.MODE_PRIVATE)
                .getString("language", null);
        if (tag == null || tag.isEmpty()) return base;
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        configuration.setLocale(Locale.forLanguageTag(tag));
        return base.createConfigurationContext(configuration);
    }
}
