/*
 * Stand-in for AndroidX Preference's PreferenceManager (androidx.preference:preference), which is
 * not served here: only the default SharedPreferences, the platform's "<package>_preferences" file.
 * The stubs branch brings the full stand-in; this one goes when that lands.
 */
package androidx.preference;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceManager {
    /** The same file as the platform android.preference.PreferenceManager's default one. */
    @SuppressWarnings("deprecation")
    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }
}
