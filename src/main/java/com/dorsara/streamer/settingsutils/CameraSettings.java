/*
 * Reads the camera choices stored in the default shared preferences and checks them against what a
 * camera reports. The plain readers, videoSize and fpsRange, return the stored value or a
 * fallback. getVideoSize and getFpsRange then test that value against a CameraInfo's recordSizes
 * and fpsRanges, so they should get the camera that getActiveCameraInfo picked. Every key and
 * default is a string resource, so each call needs a Context and reads the preferences again;
 * nothing is cached.
 */
package com.dorsara.streamer.settingsutils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.preference.PreferenceManager;

import com.dorsara.libcommon.CameraInfo;
import com.dorsara.libstream.Streamer;
import com.dorsara.streamer.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Readers of the camera choices of the video screen.
 */
public final class CameraSettings {

    /**
     * The stream size when none is stored.
     */
    static final Streamer.Size DEFAULT_SIZE = new Streamer.Size(1920, 1080);

    private CameraSettings() {
    }

    /**
     * Camera2 when chosen, or when auto is chosen on API 21 and up.
     */
    public static boolean isUsingCamera2(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String auto = context.getString(R.string.camera_api_value_auto);
        String api = preferences.getString(context.getString(R.string.camera_api_key), auto);
        // The explicit choices are tested first; any other stored value, whether the auto value,
        // an unset key or an unknown string, falls through to the API-level test, which picks
        // Camera2 from Lollipop (API 21).
        if (context.getString(R.string.camera_api_value_camera2).equals(api)) {
            return true;
        }
        if (context.getString(R.string.camera_api_value_camera).equals(api)) {
            return false;
        }
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * The chosen camera, else the first one; null for an empty list.
     */
    public static CameraInfo getActiveCameraInfo(Context context, List<CameraInfo> cameraList) {
        if (cameraList == null || cameraList.isEmpty()) {
            return null;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Two cases both end at the first camera: a stored id that matches no entry, and the
        // cam_default id when nothing is stored and no entry has that id.
        String cameraId = preferences.getString(context.getString(R.string.cam_key), context.getString(R.string.cam_default));
        for (CameraInfo info : cameraList) {
            if (info.cameraId.equals(cameraId)) {
                return info;
            }
        }
        return cameraList.get(0);
    }

    /**
     * The stored stream size (the video screen writes it as two ints), else the default size.
     */
    public static Streamer.Size videoSize(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        int width = preferences.getInt(context.getString(R.string.stream_width), 0);
        int height = preferences.getInt(context.getString(R.string.stream_height), 0);
        // Zero is the getInt default, so an unset key and a stored non-positive value both give
        // the shared DEFAULT_SIZE instance.
        if (width <= 0 || height <= 0) {
            return DEFAULT_SIZE;
        }
        return new Streamer.Size(width, height);
    }

    /**
     * The stored size when the camera records it; otherwise the camera's largest size that is not
     * larger than the stored one, or its smallest.
     */
    public static Streamer.Size getVideoSize(Context context, CameraInfo cameraInfo) {
        Streamer.Size size = videoSize(context);
        // An empty recordSizes list leaves nothing to check against, so the stored size is used as
        // is; contains relies on Streamer.Size equality.
        if (cameraInfo == null || cameraInfo.recordSizes.isEmpty() || cameraInfo.recordSizes.contains(size)) {
            return size;
        }
        Streamer.Size best = null;
        Streamer.Size smallest = null;
        // One pass keeps two picks by Size.compareTo: the largest candidate not above the stored
        // size, and the smallest overall for when every candidate is above it. For example, with
        // 1920x1080 stored and 1280x720 and 3840x2160 offered, ranked below and above it, 1280x720
        // wins; with only 3840x2160 offered, that is returned.
        for (Streamer.Size candidate : cameraInfo.recordSizes) {
            if (candidate.compareTo(size) <= 0 && (best == null || candidate.compareTo(best) > 0)) {
                best = candidate;
            }
            if (smallest == null || candidate.compareTo(smallest) < 0) {
                smallest = candidate;
            }
        }
        return best != null ? best : smallest;
    }

    /**
     * The stored frame-rate range (two ints), or null when none is chosen.
     */
    public static Streamer.FpsRange fpsRange(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String minKey = context.getString(R.string.fps_range_min_key);
        String maxKey = context.getString(R.string.fps_range_max_key);
        // Both keys must be present, so a half-written pair reads as no choice and the 0 defaults
        // below are never used.
        if (!preferences.contains(minKey) || !preferences.contains(maxKey)) {
            return null;
        }
        return new Streamer.FpsRange(preferences.getInt(minKey, 0), preferences.getInt(maxKey, 0));
    }

    /**
     * The stored range when the camera offers it, else null.
     */
    public static Streamer.FpsRange getFpsRange(Context context, CameraInfo cameraInfo) {
        Streamer.FpsRange range = fpsRange(context);
        // This returns null rather than the nearest range when the camera lacks the stored one, so
        // callers must handle a missing range.
        if (range == null || cameraInfo == null || !cameraInfo.fpsRanges.contains(range)) {
            return null;
        }
        return range;
    }

    /**
     * The cameras that the camera-select screen chose to flip between, as {id, physical id or
     * null}; empty when it chose none (or its JSON can't be read).
     */
    public static List<String[]> flipCameraIds(Context context) {
        List<String[]> ids = new ArrayList<>();
        String json = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.sub_cameras_list_key), null);
        if (json == null) {
            return ids;
        }
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject camera = array.getJSONObject(i);
                // optString with a null fallback leaves the second slot null when physical_id is
                // absent; a missing id throws instead.
                ids.add(new String[]{camera.getString("id"), camera.optString("physical_id", null)});
            }
        } catch (JSONException e) {
            // Clearing drops the entries read before the bad one, so the result is all or nothing.
            ids.clear();
        }
        return ids;
    }
}
