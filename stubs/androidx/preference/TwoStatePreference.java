/*
 * Stand-in for AndroidX Preference (androidx.preference:preference), which is not served here.
 * Does only what this project calls: an on/off preference stored as a boolean; a click toggles
 * it, and its change listener receives the new state as a Boolean.
 */
package androidx.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;

public abstract class TwoStatePreference extends Preference {
    private boolean mChecked;

    public TwoStatePreference(Context context) {
        super(context);
    }

    public TwoStatePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Stores the state; the change listener is not called. */
    public void setChecked(boolean checked) {
        // Unlike AndroidX, this persists and notifies even when the state is unchanged and tells
        // no dependent preferences; there is also no summaryOn or summaryOff.
        mChecked = checked;
        persistBoolean(checked);
        notifyChanged();
    }

    public boolean isChecked() {
        return mChecked;
    }

    @Override
    protected void onClick() {
        boolean newValue = !mChecked;
        if (callChangeListener(newValue)) {
            setChecked(newValue);
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getBoolean(index, false);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        setChecked(getPersistedBoolean(defaultValue == null ? mChecked : (Boolean) defaultValue));
    }

    /** The platform check box or switch shown at the end of the row. */
    abstract CompoundButton createButton();

    @Override
    View onCreateWidget() {
        CompoundButton button = createButton();
        button.setId(android.R.id.checkbox);
        // The row takes the click, so the button only shows the state.
        button.setClickable(false);
        button.setFocusable(false);
        return button;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        View button = holder.findViewById(android.R.id.checkbox);
        if (button instanceof CompoundButton) {
            ((CompoundButton) button).setChecked(mChecked);
        }
    }
}
