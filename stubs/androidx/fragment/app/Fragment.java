/*
 * Stand-in for AndroidX Fragment (androidx.fragment:fragment), which is not served here.
 * Does only what this project calls: a fragment whose view (from onCreateView) a FragmentManager
 * puts in a container of its FragmentActivity, with the lifecycle calls the code overrides.
 */
package androidx.fragment.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;

import java.util.ArrayList;
import java.util.List;

public class Fragment {
    static final int INITIALIZING = 0;
    static final int CREATED = 1;
    static final int VIEW_CREATED = 2;
    static final int STARTED = 3;
    static final int RESUMED = 4;

    int mState = INITIALIZING;
    FragmentActivity mHost;
    FragmentManager mFragmentManager;
    int mContainerId;
    String mTag;
    Bundle mSavedState;
    private Bundle mArguments;
    private View mView;
    private final List<ActivityResultLauncher<?>> mLaunchers = new ArrayList<>();

    public Fragment() {}

    /** Creates a fragment of the named class through its public no-argument constructor. */
    public static Fragment instantiate(String className) {
        try {
            return (Fragment) Class.forName(className).getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Unable to instantiate fragment " + className, e);
        }
    }

    public void setArguments(Bundle args) {
        mArguments = args;
    }

    public final Bundle getArguments() {
        return mArguments;
    }

    public final FragmentActivity getActivity() {
        return mHost;
    }

    public Context getContext() {
        return mHost;
    }

    public final Context requireContext() {
        if (mHost == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to a context.");
        }
        return mHost;
    }

    public final FragmentActivity requireActivity() {
        return (FragmentActivity) requireContext();
    }

    public final Resources getResources() {
        return requireContext().getResources();
    }

    public final String getString(int resId) {
        return getResources().getString(resId);
    }

    public final String getString(int resId, Object... formatArgs) {
        return getResources().getString(resId, formatArgs);
    }

    public View getView() {
        return mView;
    }

    public void startActivity(Intent intent) {
        requireActivity().startActivity(intent);
    }

    public boolean shouldShowRequestPermissionRationale(String permission) {
        return mHost != null && mHost.shouldShowRequestPermissionRationale(permission);
    }

    /** Registers with the host activity; call it once attached (onAttach or onCreate). */
    public final <I, O> ActivityResultLauncher<I> registerForActivityResult(
            ActivityResultContract<I, O> contract, ActivityResultCallback<O> callback) {
        ActivityResultLauncher<I> launcher = requireActivity().registerForActivityResult(contract, callback);
        mLaunchers.add(launcher);
        return launcher;
    }

    public void onAttach(Context context) {}

    public void onCreate(Bundle savedInstanceState) {}

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onResume() {}

    public void onPause() {}

    public void onDestroyView() {}

    // Steps the FragmentManager takes; DialogFragment adds its dialog to some of them.

    void performCreate() {
        onAttach(mHost);
        onCreate(mSavedState);
    }

    void performCreateView(ViewGroup container) {
        mView = onCreateView(mHost.getLayoutInflater(), container, mSavedState);
        if (mView != null) {
            if (container == null) {
                throw new IllegalStateException("Fragment " + this + " has a view but no container");
            }
            container.addView(mView);
        }
    }

    void performStart() {}

    void performStop() {}

    void performDestroyView() {
        onDestroyView();
        if (mView != null && mView.getParent() instanceof ViewGroup) {
            ((ViewGroup) mView.getParent()).removeView(mView);
        }
        mView = null;
    }

    void performDestroy() {
        for (ActivityResultLauncher<?> launcher : mLaunchers) {
            launcher.unregister();
        }
        mLaunchers.clear();
    }

    void performSaveInstanceState(Bundle outState) {}
}
