/*
 * Keeps the running Application in a static field set in onCreate, so getInstance returns null
 * until onCreate has run; NetworkUtils reaches system services through it.
 */
package com.mivorio.dev385961.app374169;

import android.app.Application;

/**
 * The application object; it gives code without a Context of its own access to resources.
 */
public class MivorioApplication extends Application {
    private static MivorioApplication instance;

    public static MivorioApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
