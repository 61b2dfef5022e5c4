/*
 * Stand-in for AndroidX Preference (androidx.preference:preference), which is not served here.
 * Does only what this project calls: a TwoStatePreference shown with a platform CheckBox.
 */
package androidx.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.CompoundButton;

public class CheckBoxPreference extends TwoStatePreference {
    public CheckBoxPreference(Context context) {
        super(context);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    CompoundButton createButton() {
        return new CheckBox(getContext());
    }
}
