/*
 * Runs when the app's process starts, before any activity is created, so ConnectionUtils has the
 * application context before any screen runs.
 */
package com.mivorio.dev241278.app329489;

import android.app.Application;

/**
 * The app's Application class (declared in the manifest): hands its context to ConnectionUtils.
 */
public class MivorioApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ConnectionUtils.init(this);
    }
}
