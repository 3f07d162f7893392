/*
 * Looks up an activity's title by its index in a string array of simple class names. The name at
 * that index is joined to the package name to form a ComponentName, and the package manager loads
 * that activity's manifest label. An index out of range, or a class the manifest does not declare,
 * falls back to the application's label.
 */
package com.mivorio.dev241278.app329489;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Titles of the activities listed in R.array.activity_000_classes (simple class names in the
 * app's package), as their manifest labels give them.
 */
public final class ActivityTitles {

    private ActivityTitles() {
    }

    /**
     * The label of the activity at index; the app's label for -1, an index past the list or an
     * activity the manifest does not declare.
     */
    public static String getTitle(Context context, int index) {
        PackageManager pm = context.getPackageManager();
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classes.length) {
            // A fully qualified entry in the array would get the package prefixed a second time,
            // would not resolve, and would end in the app label.
            ComponentName component = new ComponentName(context, context.getPackageName() + "." + classes[index]);
            try {
                // An activity without a label of its own gets the application's.
                return pm.getActivityInfo(component, 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // Falls through to the app's label.
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
