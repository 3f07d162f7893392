package com.mivorio.dev241278.app329489;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the lifecycle tracking of the analytics service the app reports to (not rebuilt
 * here): it logs what it is told and nothing more.
 */
public class ActivityLifecycle {
    private static final String TAG = "ActivityLifecycle";

    public static void onActivityStopped(Activity activity) {
        Log.d(TAG, "onActivityStopped " + activity.getClass().getName());
    }
}
