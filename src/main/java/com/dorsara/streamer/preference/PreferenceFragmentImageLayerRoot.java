/*
 * Loads the root overlay screen from XML and, on each resume, hides the web-layer entry on devices
 * running Android versions older than Lollipop.
 */
package com.dorsara.streamer.preference;

import android.os.Build;
import android.os.Bundle;

import androidx.preference.Preference;

import com.dorsara.streamer.R;

public class PreferenceFragmentImageLayerRoot extends PreferenceFragmentBase {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.prefs_image_layers_root, rootKey);
    }

    @Override
    public void onResume() {
        super.onResume();
        Preference webLayerRoot = findPreference(getString(R.string.pref_fragment_header_web_key));
        // The null check covers an XML layout that has no web-layer entry.
        if (webLayerRoot != null) {
            webLayerRoot.setVisible(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        }
    }
}
