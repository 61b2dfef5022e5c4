/*
 * Stand-in for AndroidX Preference (androidx.preference:preference), which is not served here.
 * Does only what this project calls: the root of a screen; nested in another screen it shows as
 * one row that opens its fragment.
 */
package androidx.preference;

import android.content.Context;
import android.util.AttributeSet;

public final class PreferenceScreen extends PreferenceGroup {
    public PreferenceScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
