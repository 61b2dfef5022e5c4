/*
 * Shows the connectivity settings from prefs_connectivity and keeps each summary and visibility in
 * step with its value. onCreatePreferences fills the summaries once from the stored values. It
 * then registers one change listener for the keys in BUNDLE_KEYS, and that listener updates
 * summaries from the incoming value before the value is saved. The bypass switch hides the
 * no-network reconnect timeout while it is on. If any of the five preferences is missing, or there
 * is no context, setup stops before listeners or summaries are set.
 */
package com.dorsara.streamer.preference;

import android.content.Context;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreference;

import com.dorsara.streamer.R;

public final class PreferenceFragmentConnectivity extends PreferenceFragmentBase {
    /**
     * Keys that get mChangeListener; a key listed here without a matching branch in the listener
     * is simply accepted unchanged.
     */
    private static final int[] BUNDLE_KEYS = {
            R.string.conn_max_key,
            R.string.bypass_connectivity_manager_key,
            R.string.conn_timeout_idle_key,
            R.string.reconnect_timeout_key,
            R.string.reconnect_timeout_no_nw_key,
    };

    /**
     * Runs before the new value is stored, so each branch reads newValue rather than the
     * preference; returning false when there is no context rejects the change.
     */
    private final Preference.OnPreferenceChangeListener mChangeListener = (preference, newValue) -> {
        final Context ctx = getCtx();
        if (ctx == null) {
            return false;
        }
        if (ctx.getString(R.string.conn_max_key).equals(preference.getKey())) {
            // The cast relies on the seek bar handing over an Integer.
            int max = (int) newValue;
            preference.setSummary(Integer.toString(max));
        } else if (ctx.getString(R.string.bypass_connectivity_manager_key).equals(preference.getKey())) {
            SeekBarPreference timeoutNoNw = findPreference(getString(R.string.reconnect_timeout_no_nw_key));
            if (timeoutNoNw != null) {
                // Inverted: switching bypass on (true) hides the no-network timeout, switching it
                // off shows it again.
                timeoutNoNw.setVisible(!(boolean) newValue);
            }
        } else if (ctx.getString(R.string.reconnect_timeout_key).equals(preference.getKey())
                || ctx.getString(R.string.reconnect_timeout_no_nw_key).equals(preference.getKey())) {
            updateTimeoutSummary(ctx, (SeekBarPreference) preference, newValue);
        } else if (ctx.getString(R.string.conn_timeout_idle_key).equals(preference.getKey())) {
            updateIdleTimeoutSummary(ctx, (SeekBarPreference)preference, newValue);
        }
        return true;
    };

    /**
     * A null newValue means "use the stored value", which is how setup calls it; 5 is formatted
     * into reconnect_timeout_summary, while 0 or less shows the disabled text.
     */
    private void updateTimeoutSummary(Context ctx, SeekBarPreference preference, Object newValue) {
        final int value;
        if (newValue != null) {
            value = (int) newValue;
        } else {
            value = preference.getValue();
        }
        final String summary;
        if (value > 0) {
            summary = ctx.getString(R.string.reconnect_timeout_summary, value);
        } else {
            summary = ctx.getString(R.string.reconnect_timeout_summary_disabled);
        }
        preference.setSummary(summary);
    }

    /**
     * Same rule as updateTimeoutSummary but with the idle strings: a positive value is formatted
     * in, 0 or less shows the off text.
     */
    private void updateIdleTimeoutSummary(Context ctx, SeekBarPreference preference, Object newValue) {
        final int value;
        if (newValue != null) {
            value = (int) newValue;
        } else {
            value = preference.getValue();
        }
        final String summary;
        if (value > 0) {
            summary = ctx.getString(R.string.conn_timeout_idle_summary, value);
        } else {
            summary = ctx.getString(R.string.conn_timeout_idle_summary_off);
        }
        preference.setSummary(summary);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.prefs_connectivity, rootKey);

        SeekBarPreference connMax = findPreference(getString(R.string.conn_max_key));
        SwitchPreference bypassConnectivityManager = findPreference(getString(R.string.bypass_connectivity_manager_key));
        SeekBarPreference reconnectTimeout = findPreference(getString(R.string.reconnect_timeout_key));
        SeekBarPreference reconnectTimeoutNoNw = findPreference(getString(R.string.reconnect_timeout_no_nw_key));
        SeekBarPreference connTimeoutIdle = findPreference(getString(R.string.conn_timeout_idle_key));

        // All five are needed below, so one missing preference skips the whole setup.
        if (connMax == null || bypassConnectivityManager == null ||
                reconnectTimeout == null || reconnectTimeoutNoNw == null || connTimeoutIdle == null) {
            return;
        }

        final Context ctx = getCtx();
        if (ctx == null) {
            return;
        }

        setOnPreferenceChangeListener(ctx, BUNDLE_KEYS, mChangeListener);

        connMax.setSummary(Integer.toString(connMax.getValue()));

        // Null makes each helper read the value the seek bar already holds.
        updateTimeoutSummary(ctx, reconnectTimeout, null);
        updateTimeoutSummary(ctx, reconnectTimeoutNoNw, null);
        updateIdleTimeoutSummary(ctx, connTimeoutIdle, null);

        // Sets the starting visibility from the stored switch state; the listener keeps it in step
        // afterwards.
        reconnectTimeoutNoNw.setVisible(!bypassConnectivityManager.isChecked());

        Preference preference = findPreference(getString(R.string.add_ndi_source_key));
        if (preference != null) {
            // Opens the same wizard call the connection manager uses for its NDI key, and returns
            // false so the click is not marked as handled.
            preference.setOnPreferenceClickListener((clickedPreference) -> {
                openConnectionWizard(false, true);
                return false;
            });
        }
    }

    @Override
    protected int getTitleRes() {
        return R.string.pref_connection_advanced_title;
    }
}
