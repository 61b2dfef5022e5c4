/*
 * Stand-in for AndroidX AppCompat (androidx.appcompat:appcompat), which is not served here.
 * Does only what this project calls, on the platform action bar of the activity.
 */
package androidx.appcompat.app;

/**
 * Concrete wrapper here; the library's ActionBar class is abstract.
 */
public class ActionBar {
    private final android.app.ActionBar mActionBar;

    ActionBar(android.app.ActionBar actionBar) {
        mActionBar = actionBar;
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        mActionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    public void hide() {
        mActionBar.hide();
    }
}
