package com.velbedor.util;

import android.content.Context;
import android.content.SharedPreferences;

// Ints kept in the app's SharedPreferences, reached through Downloader.sContext.
public class Tools {
    private static final String PREFS_NAME = "Tools";

    private static SharedPreferences prefs() {
        return Downloader.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static int getIntegerForKey(String key, int defaultValue) {
        return prefs().getInt(key, defaultValue);
    }

    // commit, not apply: the callers kill the process right after saving
    public static void setIntegerForKey(String key, int value) {
        prefs().edit().putInt(key, value).commit();
    }
}
