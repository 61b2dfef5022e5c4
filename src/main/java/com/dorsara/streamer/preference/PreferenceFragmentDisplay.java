/*
 * Shows the display settings from prefs_display and keeps the safe-margin group in step with them.
 * updateSafeMargins sets the ratio list's summary to the names of the chosen ratios. It also hides
 * the ratio and indent settings unless the safe-margin switch is on. It runs once on create, and
 * again through onSharedPreferenceChanged whenever the switch or the ratio set changes.
 */
package com.dorsara.streamer.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;

import androidx.preference.MultiSelectListPreference;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreference;

import com.dorsara.streamer.R;
import com.dorsara.streamer.settingsutils.Settings;

import java.util.Set;

public final class PreferenceFragmentDisplay extends PreferenceFragmentBase {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.prefs_display, rootKey);

        final Context ctx = getCtx();
        if (ctx == null) {
            return;
        }

        updateSafeMargins(ctx);
    }

    private void updateSafeMargins(Context ctx) {
        final SwitchPreference showSafeMargins = findPreference(getString(R.string.show_safe_margins_key));
        final MultiSelectListPreference safeMarginRatio = findPreference(getString(R.string.safe_margins_ratios_key));
        final SeekBarPreference safeMarginIndent = findPreference(getString(R.string.safe_margin_indent_key));

        if (showSafeMargins == null || safeMarginRatio == null || safeMarginIndent == null) {
            return;
        }

        // Reads the saved set through Settings rather than from the list widget.
        final Set<String> safeMarginsRatios = Settings.safeMarginsRatios(ctx);

        final Resources res = ctx.getResources();
        final String[] RATIOS_VALUES = res.getStringArray(R.array.safe_margins_ratios_values);
        final String[] RATIOS_ENTRIES = res.getStringArray(R.array.safe_margins_ratios_entries);

        StringBuilder ratios = new StringBuilder();
        // Walking the values array keeps the summary in array order, not set order, and matches
        // names by index, so both arrays must line up entry for entry; with the second and third
        // values saved, the summary is those two entries joined by ", ".
        for (int i = 0; i < RATIOS_VALUES.length; i++) {
            if (safeMarginsRatios.contains(RATIOS_VALUES[i])) {
                // The separator goes only before the second and later names; an empty set gives an
                // empty summary.
                if (ratios.length() > 0) {
                    ratios.append(", ");
                }
                ratios.append(RATIOS_ENTRIES[i]);
            }
        }

        safeMarginRatio.setSummary(ratios.toString());

        // Ratio and indent both follow the switch, so they are hidden whenever margins are off.
        safeMarginRatio.setVisible(showSafeMargins.isChecked());
        safeMarginIndent.setVisible(showSafeMargins.isChecked());
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The base handler runs first, before the safe-margin refresh.
        super.onSharedPreferenceChanged(sharedPreferences, key);

        final Context ctx = getCtx();
        if (ctx == null) {
            return;
        }

        // Only these two keys affect the safe-margin group; all other changes are ignored here.
        if (ctx.getString(R.string.show_safe_margins_key).equals(key) ||
                ctx.getString(R.string.safe_margins_ratios_key).equals(key))
        {
            updateSafeMargins(ctx);
        }
    }

    @Override
    protected int getTitleRes() {
        return R.string.pref_fragment_header_display;
    }
}
