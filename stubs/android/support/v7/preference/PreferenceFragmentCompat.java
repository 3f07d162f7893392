package android.support.v7.preference;

import android.os.Bundle;

/**
 * Stand-in for the Android support library's PreferenceFragmentCompat: a framework
 * PreferenceFragment, so the framework FragmentManager hosts it and addPreferencesFromResource adds
 * preferences from XML.
 */
public abstract class PreferenceFragmentCompat extends android.preference.PreferenceFragment {

    /** Builds the preferences; run from onCreate. */
    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // rootKey is always null here, whereas the library passes the root key from the fragment's
        // arguments when one is set.
        onCreatePreferences(savedInstanceState, null);
    }

    /** The preference with that key, or null when the screen has none of this kind. */
    @Override
    public Preference findPreference(CharSequence key) {
        android.preference.Preference found = super.findPreference(key);
        return found instanceof Preference ? (Preference) found : null;
    }
}
