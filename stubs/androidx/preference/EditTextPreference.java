/*
 * Stand-in for AndroidX Preference (androidx.preference:preference), which is not served here.
 * Does only what this project calls: a String typed in a dialog's EditText, which the
 * OnBindEditTextListener sets up (input type) before it shows; the change listener gets the
 * String.
 */
package androidx.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.EditText;

public class EditTextPreference extends DialogPreference {
    public interface OnBindEditTextListener {
        void onBindEditText(EditText editText);
    }

    private String mText;
    private OnBindEditTextListener mOnBindEditTextListener;

    public EditTextPreference(Context context) {
        super(context);
    }

    public EditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Stores the text; the change listener is not called. */
    public void setText(String text) {
        mText = text;
        persistString(text);
        notifyChanged();
    }

    public String getText() {
        return mText;
    }

    public void setOnBindEditTextListener(OnBindEditTextListener listener) {
        mOnBindEditTextListener = listener;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        setText(getPersistedString((String) defaultValue));
    }

    @Override
    void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        EditText editText = new EditText(getContext());
        editText.setId(android.R.id.edit);
        editText.setText(mText);
        if (mOnBindEditTextListener != null) {
            mOnBindEditTextListener.onBindEditText(editText);
        }
        editText.setSelection(editText.getText().length());
        int padding = dp(20);
        editText.setPadding(padding, editText.getPaddingTop(), padding, editText.getPaddingBottom());
        builder.setView(editText).setPositiveButton(android.R.string.ok, (dialog, which) -> {
            String text = editText.getText().toString();
            if (callChangeListener(text)) {
                setText(text);
            }
        });
    }
}
