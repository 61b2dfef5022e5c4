/*
 * Stand-in for AndroidX Preference (androidx.preference:preference), which is not served here.
 * Does only what this project calls: a preference whose click opens a platform AlertDialog to
 * pick or type the new value (android:dialogTitle, else the title, heads the dialog).
 */
package androidx.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;

public abstract class DialogPreference extends Preference {
    private CharSequence mDialogTitle;

    public DialogPreference(Context context) {
        super(context);
    }

    public DialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        PreferenceAttributes a = new PreferenceAttributes(context, attrs);
        mDialogTitle = a.getText(android.R.attr.dialogTitle);
        a.recycle();
    }

    @Override
    protected void onClick() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setTitle(mDialogTitle != null ? mDialogTitle : getTitle())
                .setNegativeButton(android.R.string.cancel, null);
        onPrepareDialogBuilder(builder);
        builder.show();
    }

    /** Adds the list or the text field, and the button that applies the choice. */
    abstract void onPrepareDialogBuilder(AlertDialog.Builder builder);
}
