/*
 * Stand-in for AndroidX Preference (androidx.preference:preference), which is not served here.
 * Does only what this project calls: one value of android:entryValues, picked by its label in
 * android:entries from a single-choice dialog and stored as a String (the change listener gets
 * that String).
 */
package androidx.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;

public class ListPreference extends DialogPreference {
    private CharSequence[] mEntries;
    private CharSequence[] mEntryValues;
    private String mValue;

    public ListPreference(Context context) {
        super(context);
    }

    public ListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        PreferenceAttributes a = new PreferenceAttributes(context, attrs);
        mEntries = a.getTextArray(android.R.attr.entries);
        mEntryValues = a.getTextArray(android.R.attr.entryValues);
        a.recycle();
    }

    public void setEntries(CharSequence[] entries) {
        mEntries = entries;
    }


    public void setEntries(int entriesResId) {
        setEntries(getContext().getResources().getTextArray(entriesResId));
    }

    public void setEntryValues(CharSequence[] entryValues) {
        mEntryValues = entryValues;
    }


    public void setEntryValues(int entryValuesResId) {
        setEntryValues(getContext().getResources().getTextArray(entryValuesResId));
    }

    public CharSequence[] getEntryValues() {
        return mEntryValues;
    }

    /** Stores the value; the change listener is not called. */
    public void setValue(String value) {
        mValue = value;
        persistString(value);
        notifyChanged();
    }

    public String getValue() {
        return mValue;
    }

    public void setValueIndex(int index) {
        if (mEntryValues != null) {
            setValue(mEntryValues[index].toString());
        }
    }

    /** The label of the current value, or null when the value is not among the values. */
    public CharSequence getEntry() {
        int index = findIndexOfValue(mValue);
        return (index >= 0 && mEntries != null) ? mEntries[index] : null;
    }

    private int findIndexOfValue(String value) {
        if (value != null && mEntryValues != null) {
            for (int i = mEntryValues.length - 1; i >= 0; i--) {
                if (TextUtils.equals(mEntryValues[i], value)) {
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        setValue(getPersistedString((String) defaultValue));
    }

    @Override
    void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        if (mEntries == null || mEntryValues == null) {
            throw new IllegalStateException("ListPreference requires an entries array and an entryValues array.");
        }
        builder.setSingleChoiceItems(mEntries, findIndexOfValue(mValue), (dialog, which) -> {
            dialog.dismiss();
            String value = mEntryValues[which].toString();
            if (callChangeListener(value)) {
                setValue(value);
            }
        });
    }
}
