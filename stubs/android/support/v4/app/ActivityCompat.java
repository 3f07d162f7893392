package android.support.v4.app;

import android.app.Activity;

/**
 * Stand-in for the Android support library's ActivityCompat: the runtime-permission calls the app
 * makes, handed on to the framework Activity (API 23 and later).
 */
public class ActivityCompat {

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
