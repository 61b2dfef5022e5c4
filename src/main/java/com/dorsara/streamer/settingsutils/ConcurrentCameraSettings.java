/*
 * Reads the concurrent-camera choices, which list preferences store as strings, from the default
 * shared preferences and turns them into typed values, with fallbacks for unset or unreadable
 * entries. Parsing the mode and the size never throws; the host and guest ids are returned as
 * stored.
 */
package com.dorsara.streamer.settingsutils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.preference.PreferenceManager;

import com.dorsara.libstream.Streamer;
import com.dorsara.streamer.R;

/**
 * Readers of the concurrent-camera part of the video screen.
 */
public final class ConcurrentCameraSettings {

    private ConcurrentCameraSettings() {
    }

    /**
     * The list stores the mode's ordinal; OFF below API 30, where cameras can't run together.
     */
    public static Streamer.ConcurrentCameraMode mode(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return Streamer.ConcurrentCameraMode.OFF;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String value = preferences.getString(context.getString(R.string.concurrent_camera_mode_key),
                context.getString(R.string.concurrent_camera_mode_off));
        // The stored number indexes values() directly, so reordering the ConcurrentCameraMode
        // constants changes what stored numbers mean. For example, "1" gives values()[1], while
        // "-1", an index past the end or a non-number gives OFF.
        Streamer.ConcurrentCameraMode[] modes = Streamer.ConcurrentCameraMode.values();
        try {
            int mode = Integer.parseInt(value);
            if (mode >= 0 && mode < modes.length) {
                return modes[mode];
            }
        } catch (NumberFormatException ignored) {
        }
        return Streamer.ConcurrentCameraMode.OFF;
    }

    /**
     * The list stores only the height, "720" or "1080", of a 16:9 size; 1080 when unset.
     */
    public static Streamer.Size videoSize(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String value = preferences.getString(context.getString(R.string.concurrent_cam_video_size_key), "1080");
        int height;
        try {
            height = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            height = 1080;
        }
        if (height <= 0) {
            height = 1080;
        }
        // Integer math gives the width: 1080 → 17280 / 9 = 1920, and 720 → 1280. A product not
        // divisible by 9 is truncated, e.g. 500 → 8000 / 9 = 888.
        return new Streamer.Size(height * 16 / 9, height);
    }

    /**
     * The host (big picture) camera's id as the video screen stores it, null when unset.
     */
    public static String hostCameraId(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(context.getString(R.string.concurrent_cam_host_key), null);
    }

    /**
     * The guest (small picture) camera's id as the video screen stores it, null when unset.
     */
    public static String guestCameraId(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(context.getString(R.string.concurrent_cam_guest_key), null);
    }

    /**
     * The frame rate is stored as a string, and an unset key gives default_fps. An unparsable
     * stored value falls back to parsing default_fps again, so that resource must be a valid float
     * or this throws.
     */
    public static float fps(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String defaultFps = context.getString(R.string.default_fps);
        String value = preferences.getString(context.getString(R.string.concurrent_cam_fps_key), defaultFps);
        try {
            return Float.parseFloat(value);
        } catch (NumberFormatException e) {
            return Float.parseFloat(defaultFps);
        }
    }
}
