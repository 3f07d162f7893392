package com.mivorio.dev241278.app329489;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

/**
 * Preference screen for podcast options; it reacts to preference changes only while resumed.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener  {



    private ListPreference playModePreference;

    @Override
    public final void a() {
        a(R.xml.podcast_prefs);
        Analytics.initFragment(this);

        // The key must match the one read by PodcastPreferences.getDefaultPlayMode.
        playModePreference = (ListPreference)a_4.b.b("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences localSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (localSharedPreferences != null) {
            // Paired with the registration in onResume, so a paused fragment receives no change
            // callbacks.
            localSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        playModePreference.a((CharSequence) playModePreference.f().toString());
        SharedPreferences localSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (localSharedPreferences != null) {
            localSharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences paramSharedPreferences, String paramString) {
        Preference localPreference = a(paramString);
        // Only list preferences are refreshed; changes to other keys are ignored.
        if ((localPreference instanceof ListPreference)) {
            ListPreference localListPreference = (ListPreference) localPreference;
            localPreference.a(localListPreference.f());
        }
    }
}
