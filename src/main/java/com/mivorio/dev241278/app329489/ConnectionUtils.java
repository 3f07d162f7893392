/*
 * Answers whether the device is online through static methods that take no Context. init stores
 * the application context once, and isConnected asks its ConnectivityManager for the active
 * network on every call.
 */
package com.mivorio.dev241278.app329489;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state through the system's ConnectivityManager for the application context, which
 * MivorioApplication hands over once.
 */
public final class ConnectionUtils {
    /**
     * volatile, so a context stored by init on one thread is seen by isConnected on another.
     */
    private static volatile Context appContext;

    private ConnectionUtils() {
    }

    static void init(Context context) {
        // Storing the application context rather than the caller keeps no activity alive through
        // this static field.
        appContext = context.getApplicationContext();
    }

    /**
     * True when there is an active, connected network; false before init.
     */
    public static boolean isConnected() {
        final Context context = appContext;
        if (context == null) {
            return false;
        }
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
