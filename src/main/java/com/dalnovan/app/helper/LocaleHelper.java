package com.dalnovan.app.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * Keeps the app language chosen by the user ("en", "hi" or "mr") in the default preferences and
 * applies it to the resources, so that strings are read in that language.
 */
public class LocaleHelper {

    private static final String SELECTED_LANGUAGE = "keySelectedLanguage";
    private static final String DEFAULT_LANGUAGE = "en";

    /**
     * Applies the saved language to the given context; used from attachBaseContext.
     */
    public static Context onAttach(Context context) {
        return applyLocale(context, getLanguage(context));
    }

    /**
     * The saved language code, "en" when none was chosen yet.
     */
    public static String getLanguage(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(SELECTED_LANGUAGE, DEFAULT_LANGUAGE);
    }

    /**
     * Saves the language and applies it to this context's and the application's resources.
     */
    public static Context setLocale(Context context, String language) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putString(SELECTED_LANGUAGE, language).commit();

        return applyLocale(context, language);
    }

    private static Context applyLocale(Context context, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);

        updateResources(context.getResources(), locale);
        Context appContext = context.getApplicationContext();
        if (appContext != null && appContext.getResources() != context.getResources()) {
            updateResources(appContext.getResources(), locale);
        }

        return context;
    }

    private static void updateResources(Resources resources, Locale locale) {
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
