package com.mivorio.dev241278.app329489;

import android.util.Log;

/**
 * Stand-in for the session part of the analytics service the app reports to (not rebuilt here):
 * it logs what it is told and nothing more.
 */
public class AppSession {
    private static final String TAG = "AppSession";

    public static void start() {
        Log.d(TAG, "start");
    }

    public static void refresh() {
        Log.d(TAG, "refresh");
    }
}
