package com.ralrirex.futian.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.ralrirex.futian.MyApp;

import java.util.Locale;

/**
 * Keeps the language chosen in Settings: 0 English, 1 German, 2 Russian. English when none is
 * saved.
 */
public class LocalManageUtil {
    private static final String PREFS = "language";
    private static final String KEY_SELECT = "select_language";
    private static final String[] LABELS = {"English", "Deutsch", "Русский"};
    private static final Locale[] LOCALES = {Locale.ENGLISH, Locale.GERMAN, new Locale("ru")};

    public static String getSelectLanguage(Context context) {
        return LABELS[getSelectIndex(context)];
    }

    /**
     * Saves the choice and applies its locale to the app's resources and to the caller's.
     */
    public static void saveSelectLanguage(Context context, int index) {
        prefs(context).edit().putInt(KEY_SELECT, index).apply();
        setLocal(MyApp.getInstance());
        setLocal(context);
    }

    /**
     * Applies the saved locale to the resources of the given context and returns that context.
     */
    public static Context setLocal(Context context) {
        Resources resources = context.getResources();
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(LOCALES[getSelectIndex(context)]);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
        return context;
    }

    private static int getSelectIndex(Context context) {
        return prefs(context).getInt(KEY_SELECT, 0);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
