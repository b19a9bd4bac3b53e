/*
 * Application subclass whose startup initialises the PrefManager singleton before any screen reads
 * preferences.
 */
package com.calvevex.videofacechanger;

import android.app.Application;

import com.calvevex.videofacechanger.utils.PrefManager;

public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        PrefManager.init(this);
    }
}
