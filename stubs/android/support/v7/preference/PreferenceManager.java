package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the Android support library's PreferenceManager (in the obfuscated form the app
 * calls it), over the framework PreferenceManager: the default shared preferences, and in field b
 * the preference screen searched by key.
 */
public class PreferenceManager {
    /** The fragment's preferences, searched with b(key). */
    public final Screen b;

    PreferenceManager(android.preference.PreferenceManager manager) {
        b = new Screen(manager);
    }

    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** The preference hierarchy of a framework PreferenceManager. */
    public static final class Screen {
        private final android.preference.PreferenceManager manager;

        Screen(android.preference.PreferenceManager manager) {
            this.manager = manager;
        }

        /** The preference with that key, or null when there is none of the stand-in kind. */
        public Preference b(String key) {
            android.preference.Preference found = manager.findPreference(key);
            return found instanceof Preference ? (Preference) found : null;
        }
    }
}
