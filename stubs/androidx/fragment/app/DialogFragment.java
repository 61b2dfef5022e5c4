/*
 * Stand-in for AndroidX Fragment (androidx.fragment:fragment), which is not served here.
 * Does only what this project calls: a fragment that shows the dialog of onCreateDialog while
 * it is started and removes itself when that dialog is dismissed.
 */
package androidx.fragment.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ViewGroup;

public class DialogFragment extends Fragment implements DialogInterface.OnDismissListener {
    private static final String CANCELABLE = "android:cancelable";

    private boolean mCancelable = true;
    private Dialog mDialog;
    private boolean mRemoving;

    public void setCancelable(boolean cancelable) {
        mCancelable = cancelable;
        if (mDialog != null) {
            mDialog.setCancelable(cancelable);
        }
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(requireContext());
    }

    public void show(FragmentManager manager, String tag) {
        manager.beginTransaction().add(this, tag).commit();
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        if (!mRemoving) {
            removeSelf();
        }
    }

    private void removeSelf() {
        if (mFragmentManager != null && !mRemoving) {
            mRemoving = true;
            mFragmentManager.beginTransaction().remove(this).commit();
        }
    }

    @Override
    void performCreate() {
        if (mSavedState != null) {
            mCancelable = mSavedState.getBoolean(CANCELABLE, true);
        }
        mRemoving = false;
        super.performCreate();
    }

    @Override
    void performCreateView(ViewGroup container) {
        super.performCreateView(container);
        mDialog = onCreateDialog(mSavedState);
        mDialog.setCancelable(mCancelable);
        mDialog.setOnDismissListener(this);
    }

    @Override
    void performStart() {
        super.performStart();
        mDialog.show();
    }

    @Override
    void performStop() {
        mDialog.hide();
        super.performStop();
    }

    @Override
    void performDestroyView() {
        mRemoving = true;
        mDialog.setOnDismissListener(null);
        mDialog.dismiss();
        mDialog = null;
        super.performDestroyView();
    }

    @Override
    void performSaveInstanceState(Bundle outState) {
        super.performSaveInstanceState(outState);
        outState.putBoolean(CANCELABLE, mCancelable);
    }
}
