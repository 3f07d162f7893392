package android.support.v7.app;

import android.app.Activity;
import android.app.FragmentManager;
import android.support.v7.widget.Toolbar;

/**
 * Stand-in for the Android support library's AppCompatActivity: a framework Activity whose
 * "support" calls hand on to the framework's action bar and fragment manager.
 */
public class AppCompatActivity extends Activity {

    /** The framework action bar in the support form, or null when the window has none. */
    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = getActionBar();
        return bar != null ? new ActionBar(bar) : null;
    }

    /** Makes the toolbar the window's action bar. */
    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    public FragmentManager getSupportFragmentManager() {
        // This is the framework FragmentManager, whereas the library returns its own support
        // FragmentManager.
        return getFragmentManager();
    }

    /** What to keep across a configuration change; nothing unless a subclass says so. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }
}
