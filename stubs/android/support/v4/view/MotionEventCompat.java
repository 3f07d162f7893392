package android.support.v4.view;

import android.view.MotionEvent;

/**
 * Stand-in for the Android support library's MotionEventCompat (in the obfuscated form the app
 * calls it): a(event) is the masked action.
 */
public class MotionEventCompat {

    /** The action without the pointer index bits, e.g. MotionEvent.ACTION_POINTER_DOWN. */
    public static int a(MotionEvent event) {
        return event.getActionMasked();
    }
}
