package android.support.v7.app;

/**
 * Stand-in for the Android support library's ActionBar (in the obfuscated form the app calls it),
 * over the framework ActionBar: a() and b() show the bar, a(boolean) the up arrow, b(boolean) the
 * home button, c(boolean) the logo, a(int) the title.
 */
public class ActionBar {
    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    public void a() {
        bar.show();
    }

    public void b() {
        bar.show();
    }

    public void a(boolean homeAsUp) {
        bar.setDisplayHomeAsUpEnabled(homeAsUp);
    }

    public void b(boolean homeButtonEnabled) {
        bar.setHomeButtonEnabled(homeButtonEnabled);
    }

    public void c(boolean useLogo) {
        bar.setDisplayUseLogoEnabled(useLogo);
    }

    public void a(int titleId) {
        bar.setTitle(titleId);
    }
}
