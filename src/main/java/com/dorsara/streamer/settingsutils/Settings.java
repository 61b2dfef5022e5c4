/*
 * Reads user preferences from the app's default SharedPreferences and turns them into typed values
 * for streaming, preview, overlays and buffering. Each accessor takes its key and fallback from
 * string, integer or array resources, so defaults live in resources rather than in code. Integer
 * options stored as strings go through parseIntSafe, which removes an unparseable stored value and
 * returns the resource default. Some settings depend on others: the horizon option forces live
 * rotation on and landscape main-camera video, and the NTP server is only returned when SEI
 * timecode is enabled.
 */
package com.dorsara.streamer.settingsutils;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.dorsara.libstream.AudioConfig;
import com.dorsara.libstream.VideoConfig;
import com.dorsara.streamer.R;

import java.util.HashSet;
import java.util.Set;

/**
 * Holds no state of its own: every accessor fetches the preferences again, so a change written to
 * the settings takes effect on the next call.
 */
public final class Settings {
    private static final String TAG = "SettingsUtils";

    /**
     * Integer codes for the adaptive bitrate mode, the kind of value adaptiveBitrate yields after
     * parsing its stored string.
     */
    public static final int ADAPTIVE_BITRATE_OFF = 0;
    public static final int ADAPTIVE_BITRATE_LOG_DESC = 1;
    public static final int ADAPTIVE_BITRATE_LADDER_ASC = 2;
    public static final int ADAPTIVE_BITRATE_HYBRID = 3;

    /**
     * Integer codes for the volume-key action, the kind of value volumeKeysAction yields after
     * parsing its stored string.
     */
    public static final int ACTION_DO_NOTHING = 0;
    public static final int ACTION_START_STOP = 1;
    public static final int ACTION_ZOOM = 2;
    public static final int ACTION_FLIP = 3;

    public static boolean fullScreenPreview(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean(context.getString(R.string.full_screen_preview_key),
                Boolean.parseBoolean(context.getString(R.string.full_screen_preview_default)));
    }

    public static boolean liveRotation(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean horizon = preferences.getBoolean(context.getString(R.string.horizon_key),
                Boolean.parseBoolean(context.getString(R.string.horizon_default)));
        // Horizon mode overrides the live rotation switch, so live rotation reads as on whatever
        // that switch holds.
        if (horizon) {
            return true;
        } else {
            return preferences.getBoolean(context.getString(R.string.live_rotation_key),
                    Boolean.parseBoolean(context.getString(R.string.live_rotation_default)));
        }
    }

    public static boolean lockOrientationOnStreamStart(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String follow = context.getString(R.string.live_rotation_value_follow);
        String liveRotationMode = preferences.getString(context.getString(R.string.live_rotation_mode_key), follow);
        // The mode falls back to the follow value when unset, so a missing preference means the
        // orientation is not locked.
        return !follow.equals(liveRotationMode);
    }

    public static boolean verticalVideo(Context context, boolean useSecondaryCam) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String landscape = context.getString(R.string.video_orientation_value_landscape);
        // The secondary camera has its own orientation key and ignores horizon mode; any stored
        // value other than landscape counts as vertical.
        if (useSecondaryCam) {
            String currentOrientation = preferences.getString(context.getString(R.string.concurrent_cam_video_orientation_key), landscape);
            return !landscape.equals(currentOrientation);
        } else {
            boolean horizon = preferences.getBoolean(context.getString(R.string.horizon_key),
                    Boolean.parseBoolean(context.getString(R.string.horizon_default)));
            if (horizon) {
                // Horizon mode always gives landscape main-camera video, whatever orientation is
                // stored.
                return false;
            } else {
                String videoOrientationMode = preferences.getString(context.getString(R.string.video_orientation_key), landscape);
                return !landscape.equals(videoOrientationMode);
            }
        }
    }

    public static int adaptiveBitrate(Context context) {
        // The fallback is the off value's string resource; a stored value like "abc" is removed
        // and the parsed off value is returned.
        return parseIntSafe(context, R.string.adaptive_bitrate_key, R.string.adaptive_bitrate_value_off);
    }

    public static boolean adaptiveFps(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean(context.getString(R.string.adaptive_fps_key),
                Boolean.parseBoolean(context.getString(R.string.adaptive_fps_default)));
    }

    public static long idleTimeoutMillis(Context context) {
        final int timeoutSec = parseIntSafe(context, R.string.idle_timeout_key, R.string.idle_timeout_default);
        // A zero or negative timeout means no idle timeout, reported as Long.MAX_VALUE. Casting to
        // long before multiplying keeps large second counts from overflowing int, e.g. 30 gives
        // 30000.
        return timeoutSec > 0 ? (((long) timeoutSec) * 1000) : Long.MAX_VALUE;
    }

    public static boolean picturesAsPreviewed(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean(context.getString(R.string.pictures_as_previewed_key),
                Boolean.parseBoolean(context.getString(R.string.pictures_as_previewed_default)));
    }

    public static int volumeKeysAction(Context context) {
        return parseIntSafe(context, R.string.volume_keys_action_key, R.string.volume_keys_action_start_stop);
    }

    /**
     * Sizes the buffer as the number of audio plus video items expected over the configured
     * duration; either config may be null, and its rate then counts as zero.
     */
    public static int maxBufferItems(Context context, AudioConfig audioConfig, VideoConfig videoConfig) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean circularBufferEnabled = prefs.getBoolean(context.getString(R.string.use_custom_buffer_duration_key),
                Boolean.parseBoolean(context.getString(R.string.use_custom_buffer_duration_default)));
        if (!circularBufferEnabled) {
            // With the custom duration switched off, the item count is a fixed 200 whatever the
            // stream configs are.
            return 200;
        }

        final int bufferDurationMs = parseIntSafe(context, R.string.circular_buffer_duration_key, R.string.circular_buffer_duration_default);

        // Audio items per second are taken as the sample rate divided by 1024, e.g. 48000 / 1024 =
        // 46.875.
        double audioFps = audioConfig != null ? (((double) audioConfig.sampleRate) / 1024) : 0;
        double videoFps = videoConfig != null ? videoConfig.fps : 0;
        // With 48000 Hz audio, 30 fps video and 2000 ms this is (46.875 + 30) * 2 = 153.75, which
        // the floor below makes 153.
        double maxBufferItems = (audioFps + videoFps) * bufferDurationMs / 1000;
        // The 16-item minimum applies only when both configs are present; e.g. 100 ms at the rates
        // above gives 7.6875, raised to 16, while an audio-only stream keeps its smaller count.
        if (maxBufferItems < 16 && audioConfig != null && videoConfig != null) {
            maxBufferItems = 16;
        }
        return (int) Math.floor(maxBufferItems);
    }

    public static boolean showAudioMeter(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean(context.getString(R.string.audio_meter_key),
                Boolean.parseBoolean(context.getString(R.string.audio_meter_default)));
    }

    public static boolean showGrid(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean(context.getString(R.string.show_grid_key),
                Boolean.parseBoolean(context.getString(R.string.show_grid_default)));
    }

    public static boolean showSafeMargins(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean(context.getString(R.string.show_safe_margins_key),
                Boolean.parseBoolean(context.getString(R.string.show_safe_margins_default)));
    }

    public static Set<String> safeMarginsRatios(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing or empty set falls back to a one-element set holding the first entry of the
        // default array. Either way a new HashSet is returned, so callers can change it without
        // touching the set read from preferences.
        Set<String> ratios = prefs.getStringSet(context.getString(R.string.safe_margins_ratios_key), null);
        if (ratios != null && !ratios.isEmpty()) {
            return new HashSet<>(ratios);
        } else {
            Set<String> defaultSet = new HashSet<>();
            defaultSet.add(context.getResources().getStringArray(R.array.safe_margins_ratios_default)[0]);
            return defaultSet;
        }
    }

    public static int safeMarginIndent(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // This preference is stored as an int, not as a string passed through parseIntSafe.
        return preferences.getInt(context.getString(R.string.safe_margin_indent_key),
                context.getResources().getInteger(R.integer.safe_margin_indent_default));
    }

    public static boolean showPreviewLayers(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean(context.getString(R.string.layers_show_preview_key),
                Boolean.parseBoolean(context.getString(R.string.layers_show_preview_default)));
    }

    public static boolean standbyEnabled(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean(context.getString(R.string.layers_standby_enabled_key),
                Boolean.parseBoolean(context.getString(R.string.layers_standby_enabled_default)));
    }

    public static long[] standbyOverlays(Context context) {
        // Overlay ids come back in the stored set's iteration order, which a HashSet-style set
        // does not fix.
        return getStringSetAsArray(context, context.getString(R.string.layers_standby_list_key));
    }

    public static long[] pauseOverlays(Context context) {
        return getStringSetAsArray(context, context.getString(R.string.layers_pause_list_key));
    }

    public static boolean webContentsDebuggingEnabled(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean(context.getString(R.string.web_contents_debugging_enabled_key),
                Boolean.parseBoolean(context.getString(R.string.web_contents_debugging_enabled_default)));
    }

    /**
     * A missing key gives an empty array. An entry that does not parse as a long becomes 0 instead
     * of being dropped, so the array length always equals the set size.
     */
    private static long[] getStringSetAsArray(Context context, String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Set<String> overlays = prefs.getStringSet(key, null);
        if (overlays == null) {
            return new long[0];
        }

        String[] strings = overlays.toArray(new String[0]);
        long[] values = new long[strings.length];
        for (int idx = 0; idx < strings.length; ++idx) {
            long value = 0;
            try {
                value = Long.parseLong(strings[idx]);
            } catch (NumberFormatException e) {
                // do nothing
            }
            values[idx] = value;
        }
        return values;
    }

    public static String ntpServer(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // SEI timecode has no default resource of its own: it is off until switched on.
        boolean seiTimeCodeEnabled = preferences.getBoolean(context.getString(R.string.metadata_sei_timecode_key), false);
        if (!seiTimeCodeEnabled) {
            // An empty string is returned whenever SEI timecode is off, without reading the server
            // preference at all.
            return "";
        }
        return preferences.getString(context.getString(R.string.metadata_ntp_server_key),
                context.getString(R.string.metadata_ntp_server_default));
    }

    /**
     * Reads an integer stored as a string. A null or unparseable value is removed from preferences
     * and the parsed default is returned instead. The default resource must itself hold an integer
     * string, since a NumberFormatException thrown inside the catch block propagates to the
     * caller.
     */
    static int parseIntSafe(Context context, int keyResId, int defaultValueResId) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final String key = context.getString(keyResId);
        final String defaultValue = context.getString(defaultValueResId);
        try {
            String stringValue = preferences.getString(key, defaultValue);
            if (stringValue == null) {
                // Null is sent down the same path as unparseable text, so that key is also
                // cleared.
                throw new NumberFormatException();
            }
            return Integer.parseInt(stringValue);
        } catch (NumberFormatException e) {
            int defaultIntValue = Integer.parseInt(defaultValue);
            // clear invalid value
            preferences.edit().remove(key).apply();
            return defaultIntValue;
        }
    }
}
