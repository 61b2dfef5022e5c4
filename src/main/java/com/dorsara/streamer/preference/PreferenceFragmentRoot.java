/*
 * Fills the fragment from the root preferences XML.
 */
package com.dorsara.streamer.preference;

import android.os.Bundle;

import com.dorsara.streamer.R;

/**
 * One-pane root: lists the settings sections; each row opens its section through the
 * android:fragment of R.xml.prefs_root. In two-pane mode it stays under the pushed section.
 */
public class PreferenceFragmentRoot extends PreferenceFragmentBase {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // When rootKey is set, only the PreferenceScreen with that key is shown from the same XML;
        // null shows the whole file.
        setPreferencesFromResource(R.xml.prefs_root, rootKey);
    }
}
