package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

/**
 * Stand-in for the Android support library's MenuItemCompat: action views, handed on to the
 * framework MenuItem.
 */
public class MenuItemCompat {

    public static MenuItem setActionView(MenuItem item, int layoutId) {
        return item.setActionView(layoutId);
    }

    /** A null view removes the action view. */
    public static MenuItem setActionView(MenuItem item, View view) {
        return item.setActionView(view);
    }
}
