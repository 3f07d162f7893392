/*
 * Gives every screen the same startup and lifecycle. onCreate sets up analytics, lets the subclass
 * inflate its layout and, when the subclass enables it, installs the toolbar as the action bar.
 * onStart and onStop open and close the analytics screen and notify ActivityLifecycle. Subclasses
 * change behaviour by overriding boolean hooks whose defaults are all false. They build their
 * options menu through the three-argument onCreateOptionsMenu, and the shared
 * onOptionsItemSelected answers its Preferences item by opening PodcastPreferences.
 */
package com.mivorio.dev241278.app329489;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Locale;

/**
 * Base of the app's screens: the subclass supplies its layout through setContentView(), may turn
 * its R.id.toolbar into the action bar, and names itself for the analytics screen tracking.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** Inflates the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    /** The screen name handed to Analytics.startScreen. */
    protected abstract String getActivityTypeForAnalytics();

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Defaults to an empty array, never null.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return false;
    }

    /** Colors picked for the toolbar; the base does nothing with them. */
    protected void onToolbarSwatchReady(int vibrant, int light) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.initActivity(this);
        // The layout has to be inflated before the findViewById call below can find the toolbar.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without R.id.toolbar is left without setSupportActionBar.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
    }

    /** The title shows in the toolbar once it is the action bar. */
    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs each time the screen becomes visible, so every return from the background
        // starts a new analytics screen, which onStop closes.
        Analytics.startScreen(this, getActivityTypeForAnalytics());
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Both calls run after super.onStop, once the activity is stopped.
        ActivityLifecycle.onActivityStopped(this);
        Analytics.stopScreen(this);
    }

    /**
     * Ends a subclass's onCreateOptionsMenu(Menu): adds the Preferences item, placed after the
     * inflated items, when showPreferences is true. Returns true so the menu is shown.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showPreferences) {
        if (showPreferences) {
            // The id R.id.preferences is what onOptionsItemSelected below matches to open
            // PodcastPreferences.
            menu.add(Menu.NONE, R.id.preferences, Menu.CATEGORY_SECONDARY, R.string.options_menu_preferences);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.preferences) {
            startActivity(new Intent(this, PodcastPreferences.class));
            return true;
        }
        // Any other item is passed to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether the theme in use has a word in its resource name, e.g. "material" for
     * Theme.Material.Light.NoActionBar. An activity's own theme counts, else the application's.
     */
    public static class ThemeChecker {

        /** True when the name of the app's theme contains the word. */
        public boolean matches(Context context, String word) {
            String name = context.getResources().getResourceEntryName(context.getApplicationInfo().theme);
            // Both sides are lowercased with Locale.ROOT so the match does not depend on the
            // device's language settings.
            return name.toLowerCase(Locale.ROOT).contains(word.toLowerCase(Locale.ROOT));
        }
    }
}
