/*
 * Stand-in for AndroidX Preference (androidx.preference:preference), which is not served here.
 * Does only what this project calls: an int from android:min to android:max (0 to 100 unless
 * set), moved on a platform SeekBar under the title and stored as an int; the change listener
 * gets an Integer when the bar is released, or at each step with setUpdatesContinuously(true).
 */
package androidx.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarPreference extends Preference {
    private int mMin;
    private int mMax = 100;
    private int mValue;
    private boolean mUpdatesContinuously;
    private boolean mTracking;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        PreferenceAttributes a = new PreferenceAttributes(context, attrs);
        mMin = a.getInt(android.R.attr.min, 0);
        mMax = Math.max(mMin, a.getInt(android.R.attr.max, 100));
        a.recycle();
    }

    /** Stores the value, kept within min and max; the change listener is not called. */
    public void setValue(int value) {
        mValue = Math.max(mMin, Math.min(mMax, value));
        persistInt(mValue);
        notifyChanged();
    }

    public int getValue() {
        return mValue;
    }

    public void setUpdatesContinuously(boolean updatesContinuously) {
        mUpdatesContinuously = updatesContinuously;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        setValue(getPersistedInt(defaultValue == null ? mValue : (Integer) defaultValue));
    }

    @Override
    View onCreateRowView(ViewGroup parent) {
        Context context = getContext();
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(dp(16), dp(8), dp(16), dp(8));
        row.addView(createTexts());
        LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        SeekBar seekBar = new SeekBar(context);
        seekBar.setId(android.R.id.progress);
        bar.addView(seekBar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView value = new TextView(context);
        value.setId(android.R.id.text1);
        bar.addView(value);
        row.addView(bar);
        return row;
    }

    /**
     * Unlike AndroidX, the value text beside the bar is always shown, where AndroidX shows it only
     * with showSeekBarValue, and the row has no key handling or seekBarIncrement.
     */
    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        final SeekBar seekBar = (SeekBar) holder.findViewById(android.R.id.progress);
        final TextView valueText = (TextView) holder.findViewById(android.R.id.text1);
        if (seekBar == null || mTracking) {
            return;
        }
        seekBar.setOnSeekBarChangeListener(null);
        seekBar.setMax(mMax - mMin);
        seekBar.setProgress(mValue - mMin);
        valueText.setText(String.valueOf(mValue));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // While the bar is dragged without continuous updates, the value text keeps the
                // stored value until release, whereas AndroidX updates it at each step.
                if (fromUser && (mUpdatesContinuously || !mTracking)) {
                    apply(bar);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                mTracking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                mTracking = false;
                apply(bar);
            }

            private void apply(SeekBar bar) {
                int value = mMin + bar.getProgress();
                if (value == mValue) {
                    return;
                }
                if (callChangeListener(value)) {
                    setValue(value);
                }
                bar.setProgress(mValue - mMin);
                valueText.setText(String.valueOf(mValue));
            }
        });
    }
}
