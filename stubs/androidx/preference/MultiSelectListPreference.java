/*
 * Stand-in for AndroidX Preference (androidx.preference:preference), which is not served here.
 * Does only what this project calls: a set of android:entryValues, picked by their labels in a
 * multiple-choice dialog and stored as a String set (the change listener gets a Set<String>).
 * getValues() returns the preference's own set, and setValues() refills it.
 */
package androidx.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class MultiSelectListPreference extends DialogPreference {
    private CharSequence[] mEntries;
    private CharSequence[] mEntryValues;
    private final Set<String> mValues = new HashSet<>();

    public MultiSelectListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        PreferenceAttributes a = new PreferenceAttributes(context, attrs);
        mEntries = a.getTextArray(android.R.attr.entries);
        mEntryValues = a.getTextArray(android.R.attr.entryValues);
        a.recycle();
    }

    public void setEntries(CharSequence[] entries) {
        mEntries = entries;
    }

    public void setEntryValues(CharSequence[] entryValues) {
        mEntryValues = entryValues;
    }

    /** Stores the values; the change listener is not called. */
    public void setValues(Set<String> values) {
        mValues.clear();
        mValues.addAll(values);
        persistStringSet(values);
        notifyChanged();
    }

    public Set<String> getValues() {
        return mValues;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        Set<String> values = new HashSet<>();
        CharSequence[] defaults = a.getTextArray(index);
        if (defaults != null) {
            for (CharSequence value : defaults) {
                values.add(value.toString());
            }
        }
        return values;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onSetInitialValue(Object defaultValue) {
        Set<String> fallback = defaultValue == null ? Collections.emptySet() : (Set<String>) defaultValue;
        setValues(getPersistedStringSet(fallback));
    }

    @Override
    void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        if (mEntries == null || mEntryValues == null) {
            throw new IllegalStateException("MultiSelectListPreference requires an entries array and an entryValues array.");
        }
        final Set<String> chosen = new HashSet<>(mValues);
        boolean[] checked = new boolean[mEntryValues.length];
        for (int i = 0; i < checked.length; i++) {
            checked[i] = mValues.contains(mEntryValues[i].toString());
        }
        builder.setMultiChoiceItems(mEntries, checked, (dialog, which, isChecked) -> {
            if (isChecked) {
                chosen.add(mEntryValues[which].toString());
            } else {
                chosen.remove(mEntryValues[which].toString());
            }
        }).setPositiveButton(android.R.string.ok, (dialog, which) -> {
            if (callChangeListener(chosen)) {
                setValues(chosen);
            }
        });
    }
}
