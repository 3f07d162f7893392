/*
 * Each method only writes a debug log line under the tag Analytics, with the class name of the
 * given activity or fragment or the given strings.
 */
package com.mivorio.dev241278.app329489;

import android.app.Activity;
import android.app.Fragment;
import android.util.Log;

/**
 * Stand-in for the analytics service the app reports to (not rebuilt here): it logs what it is
 * told and nothing more.
 */
public class Analytics {
    private static final String TAG = "Analytics";

    public static void initActivity(Activity activity) {
        Log.d(TAG, "initActivity " + activity.getClass().getName());
    }

    public static void initFragment(Fragment fragment) {
        Log.d(TAG, "initFragment " + fragment.getClass().getName());
    }

    public static void startScreen(Activity activity, String name) {
        Log.d(TAG, "startScreen " + name + " (" + activity.getClass().getName() + ")");
    }

    public static void stopScreen(Activity activity) {
        Log.d(TAG, "stopScreen " + activity.getClass().getName());
    }

    public static void trackEvent(String category, String action, String label) {
        Log.d(TAG, "event " + category + " / " + action + " / " + label);
    }

    public static void trackResult(String category, String action, String result) {
        Log.d(TAG, "result " + category + " / " + action + " / " + result);
    }
}
