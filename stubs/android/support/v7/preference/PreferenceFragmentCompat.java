package android.support.v7.preference;

import android.os.Bundle;

/**
 * Stand-in for the Android support library's PreferenceFragmentCompat (in the obfuscated form the
 * app calls it): a framework PreferenceFragment, so the framework FragmentManager hosts it.
 * a() is where a subclass builds its preferences, a(int) adds them from an XML resource,
 * a(String) finds one by key, a_4 is the fragment's preference manager.
 */
public abstract class PreferenceFragmentCompat extends android.preference.PreferenceFragment {
    /** Set in onCreate, before a() runs. */
    public PreferenceManager a_4;

    /** Builds the preferences; run from onCreate. */
    public abstract void a();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a_4 = new PreferenceManager(getPreferenceManager());
        a();
    }

    /** Adds the preferences of an XML resource to the screen. */
    public void a(int preferencesResId) {
        addPreferencesFromResource(preferencesResId);
    }

    /** The preference with that key, or null when the screen has none of this kind. */
    public Preference a(String key) {
        return a_4.b.b(key);
    }
}
