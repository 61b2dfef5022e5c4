/*
 * Advanced-options settings screen built from an XML resource. onCreatePreferences finds its
 * preferences and stops if any is missing or there is no context. Otherwise it sets visibility and
 * enabled state from the OS version, the concurrent camera mode and current switch values, and
 * attaches one shared change listener. That listener removes stored settings that conflict with or
 * depend on the changed one, and may ask for a restart.
 */
package com.dorsara.streamer.preference;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.inputmethod.EditorInfo;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;

import com.dorsara.libstream.Streamer;
import com.dorsara.streamer.R;
import com.dorsara.streamer.settingsutils.ConcurrentCameraSettings;

public final class PreferenceFragmentAdvancedOptions extends PreferenceFragmentBase {

    /**
     * Keys that get mChangeListener in bulk; the USB camera switch gets it separately, and only
     * below Android 12.
     */
    private static final int[] BUNDLE_KEYS = {
            R.string.camera_api_key,
            R.string.horizon_key,
            R.string.foreground_service_key,
            R.string.use_custom_buffer_duration_key
    };

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.prefs_advanced, rootKey);
        ListPreference cameraApiPref = findPreference(getString(R.string.camera_api_key));
        SwitchPreference horizonModePref = findPreference(getString(R.string.horizon_key));
        SwitchPreference foregroundPref = findPreference(getString(R.string.foreground_service_key));
        Preference sendDiagnosticsPref = findPreference(getString(R.string.send_diagnostics_key));
        SwitchPreference useCustomBufferPref = findPreference(getString(R.string.use_custom_buffer_duration_key));
        EditTextPreference durationPref = findPreference(getString(R.string.circular_buffer_duration_key));

        SwitchPreference usbCameraPref = findPreference(getString(R.string.usb_camera_key));
        Preference usbCameraWarningPref = findPreference(getString(R.string.usb_camera_warning_key));
        PreferenceCategory usbCameraCategory = findPreference(getString(R.string.pref_category_usb_camera_key));

        // If any lookup fails, the method returns before attaching listeners or adjusting
        // visibility, leaving the screen as the XML defines it.
        if ((cameraApiPref == null) || (horizonModePref == null) || (foregroundPref == null) ||
                (sendDiagnosticsPref == null) || (useCustomBufferPref == null) || (durationPref == null) ||
                (usbCameraPref == null) || (usbCameraWarningPref == null) || (usbCameraCategory == null)
        ) {
            return;
        }
        final Context ctx =  getCtx();
        if (ctx == null) {
            return;
        }
        setOnPreferenceChangeListener(ctx, BUNDLE_KEYS, mChangeListener);

        Streamer.ConcurrentCameraMode ccMode = ConcurrentCameraSettings.mode(ctx);

        cameraApiPref.setVisible(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        // The camera API choice and horizon mode can only be changed while concurrent camera mode
        // is off; horizon mode is also locked while the foreground service switch is on.
        cameraApiPref.setEnabled(ccMode == Streamer.ConcurrentCameraMode.OFF);
        horizonModePref.setEnabled(!foregroundPref.isChecked() && (ccMode == Streamer.ConcurrentCameraMode.OFF) );

        updateSummary(getString(R.string.volume_keys_action_key));
        updateSummary(getString(R.string.circular_buffer_duration_key));

        durationPref.setOnBindEditTextListener(editText -> editText.setInputType(EditorInfo.TYPE_CLASS_NUMBER));
        // Visibility here only reflects the state at creation; mChangeListener keeps it in step
        // when the custom buffer switch changes.
        durationPref.setVisible(useCustomBufferPref.isChecked());

        sendDiagnosticsPref.setOnPreferenceClickListener(preference -> {
            sendCameraInfo();
            return true;
        });

        // Below Android 12 the USB camera options are wired up; from Android 12 on the whole USB
        // camera category is hidden.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            usbCameraPref.setOnPreferenceChangeListener(mChangeListener);
            updateUsb(usbCameraPref.isChecked());
            usbCameraWarningPref.setOnPreferenceClickListener(preference -> {
                openLink(R.string.usb_camera_docs_link);
                return true;
            });
        } else {
            usbCameraCategory.setVisible(false);
        }

        // From Android 13, notifications need a runtime permission; without it the foreground
        // service switch shows an explanatory summary.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                foregroundPref.setSummary(getString(R.string.foreground_service_summary));
            }
        }
    }

    /**
     * Shows or hides the USB frame size and format settings together; if any of them is missing,
     * nothing changes.
     */
    private void updateUsb(boolean usbCameraEnabled) {
            EditTextPreference usbHeightPref = findPreference(getString(R.string.usb_camera_frame_height_key));
            EditTextPreference usbWidthPref = findPreference(getString(R.string.usb_camera_frame_width_key));
            ListPreference usbFormatPref = findPreference(getString(R.string.usb_camera_format_key));

        if ((usbHeightPref == null) || (usbWidthPref == null ) || (usbFormatPref == null)) {
            return;
        }
        usbHeightPref.setVisible(usbCameraEnabled);
        usbWidthPref.setVisible(usbCameraEnabled);
        usbFormatPref.setVisible(usbCameraEnabled);
    }

    /**
     * Returns false only when there is no context, which rejects the change; every other change is
     * accepted.
     */
    private final Preference.OnPreferenceChangeListener mChangeListener = (preference, newValue) -> {
        final Context ctx =  getCtx();
        if (ctx == null) {
            return false;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        boolean restartService = false;

        // Horizon mode, the foreground service and the USB camera exclude each other: changing one
        // removes the stored values of the other two and of radio mode. commit() writes
        // synchronously, so the removals are stored before the dialog appears.
        if (ctx.getString(R.string.horizon_key).equals(preference.getKey())) {
            prefs.edit().
                    remove(ctx.getString(R.string.foreground_service_key)).
                    remove(ctx.getString(R.string.radio_mode_key)).
                    remove(ctx.getString(R.string.usb_camera_key)).
                    commit();
            restartService = true;
        } else if (ctx.getString(R.string.camera_api_key).equals(preference.getKey())) {
            // A new camera API removes the stored camera-specific values (frame rate range, video
            // size, focus, white balance, antibanding, exposure, camera choice). It shows a
            // warning but does not ask for a restart.
            prefs.edit().
                    remove(ctx.getString(R.string.fps_range_min_key)).
                    remove(ctx.getString(R.string.fps_range_max_key)).
                    remove(ctx.getString(R.string.video_size_key)).
                    remove(ctx.getString(R.string.focus_mode_key)).
                    remove(ctx.getString(R.string.awb_mode_key)).
                    remove(ctx.getString(R.string.antibanding_mode_key)).
                    remove(ctx.getString(R.string.exposure_compensation_key)).
                    remove(ctx.getString(R.string.cam_key)).
                    remove(ctx.getString(R.string.sub_cameras_list_key)).
                    commit();
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx).
                    setMessage(R.string.camera_api_warning).
                    setPositiveButton(android.R.string.ok, null).
                    setCancelable(true);
            showDialog(builder);
        } else if (getString(R.string.foreground_service_key).equals(preference.getKey())) {
            prefs.edit().
                    remove(ctx.getString(R.string.usb_camera_key)).
                    remove(ctx.getString(R.string.radio_mode_key)).
                    remove(ctx.getString(R.string.horizon_key)).
                    commit();
            restartService = true;
        } else if (getString(R.string.usb_camera_key).equals(preference.getKey())) {
            prefs.edit().
                    remove(ctx.getString(R.string.foreground_service_key)).
                    remove(ctx.getString(R.string.radio_mode_key)).
                    remove(ctx.getString(R.string.horizon_key)).
                    remove(ctx.getString(R.string.video_orientation_key)).
                    commit();
            // A switch preference delivers a Boolean, so the USB settings follow the new state.
            updateUsb((Boolean) newValue);
            restartService = true;
        } else if (getString(R.string.use_custom_buffer_duration_key).equals(preference.getKey())) {
            EditTextPreference durationPref = findPreference(ctx.getString(R.string.circular_buffer_duration_key));
            if (durationPref != null) {
                // newValue holds the new switch value; isChecked() would still report the old state
                // at this point.
                boolean customDuration = (Boolean) newValue;
                durationPref.setVisible(customDuration);
            }
        }

        // Only horizon, foreground service and USB camera changes set this flag.
        if (restartService) {
            showRestartDialog(R.string.service_restart_info);
        }

        return true;
    };

    @Override
    protected int getTitleRes() {
        return R.string.pref_fragment_header_advanced_options;
    }
}
