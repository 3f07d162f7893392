package android.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stand-in for the Android support library's Preference: a framework Preference, so preference
 * XML can name it.
 */
public class Preference extends android.preference.Preference {

    public Preference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
