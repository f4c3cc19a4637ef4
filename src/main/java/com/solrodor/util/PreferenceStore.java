/*
 * Wraps one private SharedPreferences file for string and boolean values; every put goes through a
 * single shared editor and is applied at once.
 */
package com.solrodor.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * sharedpreference kits
 */
public class PreferenceStore {

    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    /**
     * Opens the file named name in private mode and keeps its editor for every later put.
     */
    public PreferenceStore(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        editor = preferences.edit();
        editor.apply();
    }

    /**
     * A missing key gives null here; getBoolean(key) gives false.
     */
    public String getString(String key) {
        return getString(key, null);
    }

    /**
     * apply() updates memory now and writes to disk asynchronously, so reads see the value right
     * away.
     */
    public void putString(String key, String value) {
        editor.putString(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        editor.putBoolean(key, value).apply();
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defalutValue) {
        return preferences.getBoolean(key, defalutValue);
    }
}
