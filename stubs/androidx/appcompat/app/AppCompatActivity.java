/*
 * Stand-in for AndroidX AppCompat (androidx.appcompat:appcompat), which is not served here.
 * Does only what this project calls: the support action bar over the platform one (present when
 * the theme has an action bar), and Up, which reaches onSupportNavigateUp.
 */
package androidx.appcompat.app;

import androidx.fragment.app.FragmentActivity;

/**
 * Any theme works here; AppCompat throws IllegalStateException unless the theme descends from
 * Theme.AppCompat.
 */
public class AppCompatActivity extends FragmentActivity {
    private ActionBar mSupportActionBar;

    /** The activity's action bar, or null when its theme has none. */
    public ActionBar getSupportActionBar() {
        if (mSupportActionBar == null && getActionBar() != null) {
            mSupportActionBar = new ActionBar(getActionBar());
        }
        return mSupportActionBar;
    }

    /** Up (the home button with home-as-up) arrives here from the platform. */
    @Override
    public boolean onNavigateUp() {
        return onSupportNavigateUp();
    }

    /** Goes to the parent activity named in the manifest; false when there is none. */
    public boolean onSupportNavigateUp() {
        return super.onNavigateUp();
    }
}
