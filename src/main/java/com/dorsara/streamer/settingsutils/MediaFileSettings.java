/*
 * Turns the record screen's stored choices into recording actions: whether to record, the codec
 * and size, the split interval, and where each new file goes. startRecord, splitRecord and
 * takeSnapshot all make a target Uri through newMediaUri, classify it with saveMethod and hand
 * both to the streamer. Once the streamer reports a file saved, onSaveFinished must be called to
 * make the file visible in the media library and to get a path to show.
 */
package com.dorsara.streamer.settingsutils;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.dorsara.libstream.Streamer;
import com.dorsara.libstream.StreamerGL;
import com.dorsara.streamer.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Readers of the record screen, and where recordings go.
 */
public final class MediaFileSettings {

    /**
     * Told when a saved file has been added to the media library.
     */
    public interface OnScanCompleted {
        /**
         * Called from the MediaScannerConnection callback with the scanned path and its content
         * Uri.
         */
        void onScanCompleted(String path, Uri uri);
    }

    private static final String TAG = "MediaFileSettings";

    /** The folder under DCIM that recordings go to when no other folder is chosen */
    static final String RECORD_FOLDER = "Streamer";
    private static final String MIME_MP4 = "video/mp4";

    private MediaFileSettings() {
    }

    /**
     * Reads only the record switch; record() also checks that writing is allowed.
     */
    public static boolean recordOn(Context context) {
        return AudioSettings.getBoolean(context, R.string.mp4rec_key, R.string.mp4rec_default);
    }

    public static boolean record(Context context) {
        // Both the switch and the storage permission must hold, so a switch left on without the
        // permission records nothing.
        return recordOn(context) && writeAllowed(context);
    }

    /**
     * Android 6 to 9 need the storage permission to write to DCIM; other versions write without
     * it (MediaStore or a chosen folder).
     */
    public static boolean writeAllowed(Context context) {
        // M is API 23 and P is API 28; below M the permission is granted at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            return context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    public static boolean useCustomEncoder(Context context) {
        // False when unset, so the custom recorder is off until chosen.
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
        // Zero is the getInt default, so either dimension unset gives null rather than a partial
        // size.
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
        // The split switch wins over the duration: when it is off, the result is 0 whatever
        // duration is stored.
        if (!AudioSettings.getBoolean(context, R.string.split_record_key, R.string.split_record_default)) {
            return 0;
        }
        int minutes = Settings.parseIntSafe(context, R.string.record_duration_key, R.string.record_duration_default);
        // Minutes become milliseconds, e.g. 10 → 600000; a zero or negative duration also means no
        // splitting.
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
        // A plain file is scanned asynchronously, so its path reaches the caller only through
        // onScanCompleted, which may be null when no notice is wanted.
        if (saveMethod == Streamer.SaveMethod.FILE) {
            String path = uri.getPath();
            MediaScannerConnection.scanFile(context, new String[]{path}, null, (scannedPath, scannedUri) -> {
                if (onScanCompleted != null) {
                    onScanCompleted.onScanCompleted(scannedPath, scannedUri);
                }
            });
            return null;
        }
        if (saveMethod == Streamer.SaveMethod.MEDIA_STORE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            // Clearing IS_PENDING, which newMediaUri set when it inserted the row, publishes the
            // file to other apps.
            values.put(MediaStore.Video.Media.IS_PENDING, 0);
            try {
                context.getContentResolver().update(uri, values, null, null);
                try (Cursor cursor = context.getContentResolver().query(uri,
                        new String[]{MediaStore.Video.Media.RELATIVE_PATH, MediaStore.Video.Media.DISPLAY_NAME}, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        // The path shown is the row's relative path followed by its display name,
                        // that is, the DCIM/Streamer folder and a yyyyMMdd_HHmmss name.
                        return cursor.getString(0) + cursor.getString(1);
                    }
                }
            } catch (RuntimeException e) {
                Log.e(TAG, "Unable to publish " + uri + ": " + e);
            }
        }
        // A chosen folder's document (or a MediaStore row that can't be read): its Uri's last
        // part is what can be shown.
        String segment = uri.getLastPathSegment();
        // Decoding turns escaped characters such as %2F back into readable text; a Uri with no
        // path segments is shown whole.
        return segment != null ? Uri.decode(segment) : uri.toString();
    }

    /**
     * Starts recording into a new file when recording is on and allowed.
     * @return whether the streamer started recording
     */
    public static boolean startRecord(Context context, Streamer streamer) {
        // Checked before any file is made, so a disallowed recording leaves no empty file behind.
        if (!record(context)) {
            return false;
        }
        Uri uri = newRecordUri(context);
        // A null Uri means newMediaUri failed, and then the streamer is never called.
        return uri != null && streamer.startRecord(uri, saveMethod(context, uri));
    }

    /**
     * Goes on recording into a new file; false when that fails.
     */
    public static boolean splitRecord(Context context, Streamer streamer) {
        // Unlike startRecord, this checks neither the record switch nor the permission.
        Uri uri = newRecordUri(context);
        return uri != null && streamer.splitRecord(uri, saveMethod(context, uri));
    }

    private static Streamer.SaveMethod saveMethod(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return Streamer.SaveMethod.FILE;
        }
        return DocumentsContract.isDocumentUri(context, uri) ? Streamer.SaveMethod.SAF : Streamer.SaveMethod.MEDIA_STORE;
    }

    /**
     * Writes the next frame (the stream's, or the preview's when pictures are taken as
     * previewed) into a new picture beside the recordings, in the record screen's format
     * ("jpeg", "png" or "webp") and quality; the streamer reports it saved.
     * @return false when no file could be made for it
     */
    public static boolean takeSnapshot(Context context, StreamerGL streamer) {
        if (!writeAllowed(context)) {
            return false;
        }
        String jpeg = context.getString(R.string.snapshot_jpeg);
        String format = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.pref_snapshot_format_key), jpeg);
        // "jpeg" is the only format whose extension differs from its name; the mime type always
        // uses the stored format, e.g. image/jpeg or image/png.
        Uri uri = newMediaUri(context, jpeg.equals(format) ? "jpg" : format, "image/" + format);
        if (uri == null) {
            return false;
        }
        // The stored format, upper-cased, must name a Bitmap.CompressFormat constant or valueOf
        // throws. The last argument is true when pictures are not taken as previewed.
        streamer.takeSnapshot(uri, saveMethod(context, uri), Bitmap.CompressFormat.valueOf(format.toUpperCase(Locale.US)),
                Settings.parseIntSafe(context, R.string.snapshot_quality_key, R.string.snapshot_quality_90),
                !Settings.picturesAsPreviewed(context));
        // Returns true once the request is handed over; the save result comes later from the
        // streamer.
        return true;
    }

    private static Uri newRecordUri(Context context) {
        return newMediaUri(context, "mp4", MIME_MP4);
    }

    /**
     * A new file named by the time: in the folder chosen on the record screen when that is on,
     * else in DCIM/Streamer (through MediaStore from Android 10, as a plain file before). Null
     * when it can't be made.
     */
    private static Uri newMediaUri(Context context, String extension, String mimeType) {
        // Names have second resolution, and Locale.US keeps the digits ASCII whatever the device
        // language.
        String name = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + "." + extension;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String tree = preferences.getString(context.getString(R.string.saf_uri_key), null);
        ContentResolver resolver = context.getContentResolver();
        try {
            // The chosen folder is used only when its switch is on and a tree Uri is stored; a
            // stored tree with the switch off is ignored.
            if (preferences.getBoolean(context.getString(R.string.use_saf_key), false) && !TextUtils.isEmpty(tree)) {
                Uri treeUri = Uri.parse(tree);
                // A tree Uri names the granted folder, and createDocument needs the document Uri
                // of its root, which is built from the tree's own document id.
                Uri parent = DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri));
                return DocumentsContract.createDocument(resolver, parent, mimeType, name);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/" + RECORD_FOLDER);
                // Hidden from other apps until onSaveFinished clears the flag.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                // Pictures and videos go to different MediaStore collections, chosen by the mime
                // type's prefix.
                Uri collection = mimeType.startsWith("image/") ?
                        MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) :
                        MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                return resolver.insert(collection, values);
            }
            File folder = new File(dcimHint());
            // mkdirs returns false when the folder already exists, so isDirectory is tested first
            // to avoid treating that as a failure.
            if (!folder.isDirectory() && !folder.mkdirs()) {
                return null;
            }
            return Uri.fromFile(new File(folder, name));
        } catch (Exception e) {
            Log.e(TAG, "Unable to make a file: " + e);
            return null;
        }
    }
}
