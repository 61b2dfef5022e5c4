/*
 * Stand-in for AndroidX Preference (androidx.preference:preference), which is not served here.
 * Does only what this project calls: a ListPreference (picked here from the same dialog).
 */
package androidx.preference;

import android.content.Context;
import android.util.AttributeSet;

public class DropDownPreference extends ListPreference {
    public DropDownPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
