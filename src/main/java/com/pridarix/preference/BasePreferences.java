package com.pridarix.preference;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Typed access to one private SharedPreferences file named by the subclass; keys that are not set
 * read as false or 0.
 */
public abstract class BasePreferences {

    private SharedPreferences preferences;

    public BasePreferences(Context context, String name) {
        this.preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key) {
        return getBooleanOrDefault(key, false);
    }

    public boolean getBooleanOrDefault(String key, boolean defaultVal) {
        return preferences.getBoolean(key, defaultVal);
    }

    public int getInt(String key) {
        return getIntOrDefault(key, 0);
    }

    public int getIntOrDefault(String key, int defaultVal) {
        return preferences.getInt(key, defaultVal);
    }

    /**
     * apply() updates the in-memory value at once and writes to disk in the background, so a read
     * right after this call sees the new value.
     */
    public void putInt2(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

}
