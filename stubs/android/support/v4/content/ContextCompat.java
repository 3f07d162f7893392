package android.support.v4.content;

import android.content.Context;

/**
 * Stand-in for the Android support library's ContextCompat: the permission check the app makes,
 * handed on to the framework Context.
 */
public class ContextCompat {

    /** PackageManager.PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1). */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
