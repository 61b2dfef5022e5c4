package com.dorsara.streamer.settingsutils;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import com.dorsara.libstream.Streamer;
import com.dorsara.streamer.R;

import java.io.File;

/**
 * Readers of the record screen, and where recordings go.
 */
public final class MediaFileSettings {

    /**
     * Told when a saved file has been added to the media library.
     */
    public interface OnScanCompleted {
        void onScanCompleted(String path, Uri uri);
    }

    /** The folder under DCIM that recordings go to when no other folder is chosen */
    static final String RECORD_FOLDER = "Streamer";

    private MediaFileSettings() {
    }

    public static boolean recordOn(Context context) {
        return AudioSettings.getBoolean(context, R.string.mp4rec_key, R.string.mp4rec_default);
    }

    public static boolean record(Context context) {
        return recordOn(context) && writeAllowed(context);
    }

    /**
     * Android 6 to 9 need the storage permission to write to DCIM; other versions write without
     * it (MediaStore or a chosen folder).
     */
    public static boolean writeAllowed(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            return context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    public static boolean useCustomEncoder(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.use_custom_recorder_key), false);
    }

    /**
     * The custom recorder's size (two ints the record screen writes), or null when none is set.
     */
    public static Streamer.Size videoSize(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        int width = preferences.getInt(context.getString(R.string.custom_recorder_width_key), 0);
        int height = preferences.getInt(context.getString(R.string.custom_recorder_height_key), 0);
        if (width <= 0 || height <= 0) {
            return null;
        }
        return new Streamer.Size(width, height);
    }

    /**
     * The recording codec.
     */
    public static String mimeType(Context context) {
        return VideoEncoderSettings.mimeType(context, R.string.video_codec_record_key);
    }

    /**
     * Where recordings go when no folder is chosen, as the record screen shows it.
     */
    public static String dcimHint() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), RECORD_FOLDER).getPath();
    }

    /**
     * The folder chosen for the log file while logging to a file is on, else null.
     */
    public static Uri logUri(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (!AudioSettings.getBoolean(context, R.string.log_to_file_key, R.string.log_to_file_default)) {
            return null;
        }
        String uri = preferences.getString(context.getString(R.string.log_uri_key), null);
        return TextUtils.isEmpty(uri) ? null : Uri.parse(uri);
    }

    /**
     * Length of each file in ms when splitting is on (the screen stores minutes), else 0.
     */
    public static int recordingIntervalMillis(Context context) {
        if (!AudioSettings.getBoolean(context, R.string.split_record_key, R.string.split_record_default)) {
            return 0;
        }
        int minutes = Settings.parseIntSafe(context, R.string.record_duration_key, R.string.record_duration_default);
        return minutes > 0 ? minutes * 60000 : 0;
    }

    /**
     * Adds a saved file to the media library. Returns the path to show at once, or null when the
     * path comes later through onScanCompleted (a plain file, once scanned).
     */
    public static String onSaveFinished(Context context, Uri uri, Streamer.SaveMethod saveMethod, OnScanCompleted onScanCompleted) {
        if (uri == null) {
            return null;
        }
        if (saveMethod == Streamer.SaveMethod.FILE) {
            String path = uri.getPath();
            MediaScannerConnection.scanFile(context, new String[]{path}, null, (scannedPath, scannedUri) -> {
                if (onScanCompleted != null) {
                    onScanCompleted.onScanCompleted(scannedPath, scannedUri);
                }
            });
            return null;
        }
        // MediaStore and SAF files are in the library already; their Uri is what can be shown.
        String segment = uri.getLastPathSegment();
        return segment != null ? Uri.decode(segment) : uri.toString();
    }
}
