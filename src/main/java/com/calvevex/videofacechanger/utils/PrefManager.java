/*
 * Process-wide holder of one private SharedPreferences file. App.onCreate calls init, after which
 * getInstance returns the shared object for string reads and writes. getInstance returns null if
 * called before init.
 */
package com.calvevex.videofacechanger.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefManager {

    private static PrefManager instance;
    private final SharedPreferences prefs;

    private PrefManager(Context context) {
        // The application context is used, so the singleton doesn't keep the passed-in activity or
        // service alive.
        prefs = context.getApplicationContext().getSharedPreferences("videofacechanger_prefs", Context.MODE_PRIVATE);
    }

    /**
     * Called once from App.onCreate.
     */
    public static void init(Context context) {
        instance = new PrefManager(context);
    }

    public static PrefManager getInstance() {
        return instance;
    }

    public String getString(String key, String def) {
        return prefs.getString(key, def);
    }

    public void putString(String key, String value) {
        // apply commits to memory at once and writes to disk in the background, so a read right
        // after sees the new value.
        prefs.edit().putString(key, value).apply();
    }
}
