/*
 * Stand-in for AndroidX Preference (androidx.preference:preference), which is not served here.
 * Does only what this project calls: a TwoStatePreference shown with a platform Switch.
 */
package androidx.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;
import android.widget.CompoundButton;

public class SwitchPreference extends TwoStatePreference {
    public SwitchPreference(Context context) {
        super(context);
    }

    public SwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    CompoundButton createButton() {
        // The Switch gets no on or off text here, though AndroidX sets switchTextOn and
        // switchTextOff on it.
        return new Switch(getContext());
    }
}
