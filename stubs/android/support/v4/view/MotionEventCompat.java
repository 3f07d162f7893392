package android.support.v4.view;

import android.view.MotionEvent;

/**
 * Stand-in for the Android support library's MotionEventCompat: the masked action of an event.
 */
public class MotionEventCompat {

    /** The action without the pointer index bits, e.g. MotionEvent.ACTION_POINTER_DOWN. */
    public static int getActionMasked(MotionEvent event) {
        return event.getActionMasked();
    }
}
