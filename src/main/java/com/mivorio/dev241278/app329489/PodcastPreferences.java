/*
 * An activity that hosts PodcastPreferencesFragment under its own toolbar, with an up button that
 * closes it, and a static reader for the saved default play mode. onCreate inflates the layout,
 * puts the fragment into its container and sets up the action bar. The start and stop callbacks
 * report the screen to Analytics and ActivityLifecycle.
 */
package com.mivorio.dev241278.app329489;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    /**
     * Reads DEFAULT_PLAY_MODE, the key that the fragment's ListPreference writes. It yields STREAM
     * when the key is absent or the preferences are null. PlayerType.valueOf throws
     * IllegalArgumentException if the stored text is not the exact name of a constant.
     */
    public static PlayerType getDefaultPlayMode(Context context) {
        PlayerType result;
        SharedPreferences prefs;
        result = PlayerType.STREAM;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            result = PlayerType.valueOf(prefs.getString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name()));
        }
        return result;
    }

    protected Toolbar toolbar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActionBar ab;
        super.onCreate(savedInstanceState);
        Analytics.initActivity(this);
        setContentView(R.layout.podcast_preferences_layout);
        // replace rather than add, so a second onCreate, e.g. after rotation, puts in a fresh
        // fragment instead of stacking one on top of the restored one.
        getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            // The toolbar becomes the action bar only if the layout has one; the setup below runs
            // on whatever getSupportActionBar returns.
            setSupportActionBar(this.toolbar);
        }
        ab = getSupportActionBar();
        if (ab != null) {
            ab.show();
            ab.setDisplayUseLogoEnabled(false);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
            ab.setTitle(R.string.options_menu_preferences);
        }
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button closes the activity rather than going to a parent; the item still goes on
        // to super.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.startScreen(this, "Podcast Prefs");
    }

    @Override
    protected void onStop() {
        super.onStop();
        ActivityLifecycle.onActivityStopped(this);
        Analytics.stopScreen(this);
    }
}
