/*
 * Stand-in for AndroidX Fragment (androidx.fragment:fragment), which is not served here.
 * Does only what this project calls: an activity with a FragmentManager whose fragments follow
 * its lifecycle and are saved with it, and whose back press pops the back stack first.
 */
package androidx.fragment.app;

import android.os.Bundle;

import androidx.activity.ComponentActivity;

public class FragmentActivity extends ComponentActivity {
    private static final String FRAGMENTS_TAG = "androidx.fragment.app:fragments";

    private final FragmentManager mFragmentManager = new FragmentManager(this);

    public FragmentManager getSupportFragmentManager() {
        return mFragmentManager;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle fragments = savedInstanceState == null ? null : savedInstanceState.getBundle(FRAGMENTS_TAG);
        if (fragments != null) {
            mFragmentManager.restoreState(fragments);
        }
        mFragmentManager.dispatchState(Fragment.CREATED);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mFragmentManager.dispatchState(Fragment.STARTED);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mFragmentManager.dispatchState(Fragment.RESUMED);
    }

    @Override
    protected void onPause() {
        mFragmentManager.dispatchState(Fragment.STARTED);
        super.onPause();
    }

    @Override
    protected void onStop() {
        mFragmentManager.dispatchState(Fragment.VIEW_CREATED);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        mFragmentManager.dispatchState(Fragment.INITIALIZING);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle(FRAGMENTS_TAG, mFragmentManager.saveState());
    }

    @Override
    public void onBackPressed() {
        mFragmentManager.execPendingActions();
        if (mFragmentManager.getBackStackEntryCount() > 0) {
            mFragmentManager.popBackStackImmediate();
        } else {
            super.onBackPressed();
        }
    }
}
