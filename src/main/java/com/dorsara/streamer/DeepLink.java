/*
 * A single shared instance holds one link's parsed state. parseDeepLink splits the query into one
 * JSON object per connection and per settings group, and importSettings writes these to the
 * ObjectBox stores and the default SharedPreferences. updateCameraParameters then matches camera,
 * size and frame rate to this device, and the getters report counts and errors. The state survives
 * between calls, so reset must run before a new link is parsed; otherwise its connections and
 * errors add to the previous ones. Short codes in the link are turned into stored numbers by their
 * position in the lists at the top.
 */
package com.dorsara.streamer;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.camera2.CameraCharacteristics;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import com.dorsara.libcommon.CameraInfo;
import com.dorsara.libcommon.CameraRegistry;
import com.dorsara.libcommon.UriResult;
import com.dorsara.libstream.Streamer;
import com.dorsara.streamer.settingsutils.CameraSettings;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import io.objectbox.Box;

/**
 * Takes a grove link apart (what DeepLinkBuilder puts together) and imports it: connections
 * (conn[][...]), talkback connections (tb[][...]) and the video, audio and record settings
 * (enc[vid|aud|record][...]).
 */
public final class DeepLink {

    /**
     * A code's position is the stored mode number: "va" is 0, "v" is 1, "a" is 2, and an unknown
     * code maps to 0.
     */
    private static final List<String> MODES = Arrays.asList("va", "v", "a");
    /**
     * The index becomes connection.auth; "d" (0) is also the fallback.
     */
    private static final List<String> TARGETS = Arrays.asList("d", "lime", "peri", "rtmp", "aka");
    private static final List<String> SRT_MODES = Arrays.asList("c", "l", "r");
    private static final List<String> RIST_PROFILES = Arrays.asList("s", "m", "a");

    private static final DeepLink sInstance = new DeepLink();

    /**
     * Each object holds one connection's fields, in link order.
     */
    private final List<JSONObject> mConnections = new ArrayList<>();
    private final List<JSONObject> mTalkback = new ArrayList<>();
    private final JSONObject mVideo = new JSONObject();
    private final JSONObject mAudio = new JSONObject();
    private final JSONObject mRecord = new JSONObject();
    /**
     * Messages for refused URLs, sizes and frame rates; only getImportResultBody shows them.
     */
    private final List<String> mErrors = new ArrayList<>();
    /**
     * The counts of rows created and rows overwritten, set by importSettings.
     */
    private int mNew;
    private int mUpdated;
    private int mTalkbackNew;
    private int mTalkbackUpdated;
    private final List<String> mImportedSettings = new ArrayList<>();
    /**
     * Set when an imported switch means the app must start again: the foreground service or radio
     * mode changed.
     */
    private boolean mNeedRestart;

    private DeepLink() {
    }

    public static DeepLink getInstance() {
        return sInstance;
    }

    public void reset() {
        mConnections.clear();
        mTalkback.clear();
        clear(mVideo);
        // The JSON objects are final, so they are emptied in place rather than replaced.
        clear(mAudio);
        clear(mRecord);
        mErrors.clear();
        mImportedSettings.clear();
        mNew = mUpdated = mTalkbackNew = mTalkbackUpdated = 0;
        mNeedRestart = false;
    }

    private static void clear(JSONObject object) {
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            keys.next();
            // Removing through the iterator avoids a concurrent modification error while the keys
            // are walked.
            keys.remove();
        }
    }

    public boolean isDeepLinkUrl(Context context, Uri uri) {
        return uri != null && context.getString(R.string.deep_link_scheme).equals(uri.getScheme());
    }

    /**
     * Reads the query in order. A connection's fields follow its url; a url, or a field that the
     * current connection already has, begins the next connection.
     */
    public void parseDeepLink(Uri uri) throws JSONException {
        // The encoded query is used so that & and = inside values stay escaped until each part is
        // decoded.
        String query = uri.getEncodedQuery();
        if (query == null) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = Uri.decode(eq < 0 ? pair : pair.substring(0, eq));
            // '+' becomes a space before decoding, so a literal plus must arrive as %2B; a pair
            // without '=' gets an empty value.
            String value = eq < 0 ? "" : Uri.decode(pair.substring(eq + 1).replace('+', ' '));
            if (key.startsWith("conn[][") && key.endsWith("]")) {
                // Example: conn[][name] gives the field name; 7 is the length of "conn[][".
                add(mConnections, key.substring(7, key.length() - 1), value);
            } else if (key.startsWith("tb[][") && key.endsWith("]")) {
                add(mTalkback, key.substring(5, key.length() - 1), value);
            } else if (key.startsWith("enc[vid][") && key.endsWith("]")) {
                mVideo.put(key.substring(9, key.length() - 1), value);
            } else if (key.startsWith("enc[aud][") && key.endsWith("]")) {
                mAudio.put(key.substring(9, key.length() - 1), value);
            } else if (key.startsWith("enc[record][") && key.endsWith("]")) {
                // Keys that match no prefix are dropped without notice.
                mRecord.put(key.substring(12, key.length() - 1), value);
            }
        }
    }

    private static void add(List<JSONObject> list, String field, String value) throws JSONException {
        JSONObject current = list.isEmpty() ? null : list.get(list.size() - 1);
        // Example: conn[][url]=a&conn[][name]=x&conn[][name]=y gives two objects, {url:a, name:x}
        // and {name:y}, because the second name repeats a field.
        if (current == null || "url".equals(field) || current.has(field)) {
            current = new JSONObject();
            list.add(current);
        }
        current.put(field, value);
    }

    public boolean hasParsedSettings() {
        return !mConnections.isEmpty() || !mTalkback.isEmpty()
                || mVideo.length() > 0 || mAudio.length() > 0 || mRecord.length() > 0;
    }

    public String getImportConfirmationBody(Context context) {
        StringBuilder body = new StringBuilder(context.getString(R.string.settings_import_body));
        if (!mConnections.isEmpty()) {
            body.append("<br>").append(context.getString(R.string.settings_import_connections, names(mConnections)));
        }
        if (!mTalkback.isEmpty()) {
            body.append("<br>").append(context.getString(R.string.settings_import_talkback, names(mTalkback)));
        }
        List<String> settings = new ArrayList<>();
        if (mVideo.length() > 0) {
            settings.add(context.getString(R.string.settings_imported_video));
        }
        if (mAudio.length() > 0) {
            settings.add(context.getString(R.string.settings_imported_audio));
        }
        if (mRecord.length() > 0) {
            settings.add(context.getString(R.string.settings_imported_record));
        }
        if (!settings.isEmpty()) {
            body.append("<br>").append(context.getString(R.string.settings_imported_settings, TextUtils.join(", ", settings)));
        }
        return body.toString();
    }

    private static String names(List<JSONObject> list) {
        List<String> names = new ArrayList<>();
        for (JSONObject object : list) {
            // Falls back to the URL when no name was given; escaped because the confirmation body
            // is HTML joined with <br>.
            names.add(Html.escapeHtml(object.optString("name", object.optString("url"))));
        }
        return TextUtils.join(", ", names);
    }

    /**
     * Stores the parsed connections and settings. The camera, size and frame rate wait for
     * updateCameraParameters, which matches them to this device's cameras.
     */
    public void importSettings(Context context) {
        Box<Connection> box = ObjectBox.get().boxFor(Connection.class);
        for (JSONObject object : mConnections) {
            // A row with the same name (case sensitive) is reused only when the link says
            // overwrite=on; otherwise a new row is added, even under a duplicate name.
            Connection existing = find(box.query().equal(Connection_.name, object.optString("name"), io.objectbox.query.QueryBuilder.StringOrder.CASE_SENSITIVE).build().find(), object);
            Connection connection = fill(context, existing, object, false);
            // null means the URL was refused, so nothing is stored or counted.
            if (connection != null) {
                box.put(connection);
                if (existing != null) {
                    mUpdated++;
                } else {
                    mNew++;
                }
            }
        }
        Box<IncomingConnection> tbBox = ObjectBox.get().boxFor(IncomingConnection.class);
        for (JSONObject object : mTalkback) {
            IncomingConnection existing = find(tbBox.query().equal(IncomingConnection_.name, object.optString("name"), io.objectbox.query.QueryBuilder.StringOrder.CASE_SENSITIVE).build().find(), object);
            IncomingConnection connection = (IncomingConnection) fill(context, existing, object, true);
            if (connection != null) {
                // One talkback connection plays at a time.
                if (connection.active) {
                    // Every active row is switched off and saved first, then the new row is put.
                    List<IncomingConnection> active = tbBox.query().equal(IncomingConnection_.active, true).build().find();
                    for (IncomingConnection other : active) {
                        other.active = false;
                    }
                    tbBox.put(active);
                }
                tbBox.put(connection);
                if (existing != null) {
                    mTalkbackUpdated++;
                } else {
                    mTalkbackNew++;
                }
            }
        }

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        if (mVideo.length() > 0) {
            putString(context, editor, mVideo, "bitrate", R.string.bitrate_key);
            // A given bitrate also turns the bitrate table switch off.
            if (mVideo.has("bitrate")) {
                editor.putBoolean(context.getString(R.string.use_bitrate_table_key), false);
            }
            putString(context, editor, mVideo, "keyframe", R.string.key_frame_interval_key);
            putString(context, editor, mVideo, "adaptiveBitrate", R.string.adaptive_bitrate_key);
            putFlag(context, editor, mVideo, "adaptiveFps", "1", R.string.adaptive_fps_key);
            if (mVideo.has("format")) {
                // Any format other than hevc, an empty one included, stores video/avc.
                editor.putString(context.getString(R.string.video_codec_key), "hevc".equals(mVideo.optString("format")) ? "video/hevc" : "video/avc");
            }
            if (mVideo.has("orientation")) {
                editor.putString(context.getString(R.string.video_orientation_key), context.getString("portrait".equals(mVideo.optString("orientation"))
                        ? R.string.video_orientation_value_portrait : R.string.video_orientation_value_landscape));
            }
            if (mVideo.has("liveRotation")) {
                editor.putString(context.getString(R.string.live_rotation_mode_key), context.getString("lock".equals(mVideo.optString("liveRotation"))
                        ? R.string.live_rotation_value_lock : R.string.live_rotation_value_follow));
            }
            // Turning the foreground service on or off needs a restart.
            mNeedRestart |= putFlag(context, editor, mVideo, "background", "1", R.string.foreground_service_key);
            mImportedSettings.add(context.getString(R.string.settings_imported_video));
        }
        if (mAudio.length() > 0) {
            putString(context, editor, mAudio, "channels", R.string.channel_count_key);
            putString(context, editor, mAudio, "samples", R.string.sample_rate_key);
            if (mAudio.has("bitrate")) {
                // The value is multiplied by 1000 as text: 128 is stored as "128000".
                editor.putString(context.getString(R.string.audio_bitrate_key), mAudio.optString("bitrate") + "000");
            }
            // Any change of radio mode needs a restart; only turning it on also forces the
            // foreground service.
            if (putFlag(context, editor, mAudio, "audioOnly", "on", R.string.radio_mode_key)) {
                mNeedRestart = true;
                // Radio mode runs in the foreground service, as the audio screen sets it.
                if (mAudio.optString("audioOnly").equals("on")) {
                    editor.putBoolean(context.getString(R.string.foreground_service_key), true);
                }
            }
            mImportedSettings.add(context.getString(R.string.settings_imported_audio));
        }
        if (mRecord.length() > 0) {
            putFlag(context, editor, mRecord, "enable", "on", R.string.mp4rec_key);
            if (mRecord.has("duration")) {
                editor.putString(context.getString(R.string.record_duration_key), mRecord.optString("duration"));
                // Giving a duration also turns split recording on.
                editor.putBoolean(context.getString(R.string.split_record_key), true);
            }
            mImportedSettings.add(context.getString(R.string.settings_imported_record));
        }
        // One apply writes all the settings together.
        editor.apply();
    }

    private static <T extends Connection> T find(List<T> sameName, JSONObject object) {
        // The first match wins when several rows share the name.
        return "on".equals(object.optString("overwrite")) && !sameName.isEmpty() ? sameName.get(0) : null;
    }

    /**
     * The row of one parsed connection, or null (with an error noted) when its URL is refused.
     */
    private Connection fill(Context context, Connection existing, JSONObject object, boolean talkback) {
        UriResult uriResult = UriResult.parseUri(object.optString("url"), talkback);
        if (uriResult.uri == null) {
            mErrors.add(context.getString(R.string.settings_wrong_value, object.optString("url"), Formatter.getMessage(context, uriResult)));
            return null;
        }
        // Without a name, the URL's host names the row.
        String name = object.optString("name", uriResult.host);
        Connection connection = existing;
        if (connection == null) {
            connection = talkback ? ConnectionHelper.newIncomingConnection(name, uriResult.uri)
                    : ConnectionHelper.newConnection(name, uriResult.uri);
        }
        connection.name = name;
        connection.url = uriResult.uri;
        // Anything but "off", a missing field included, makes the row active.
        connection.active = !"off".equals(object.optString("active"));
        // A missing user, pass, srtpass or srtstreamid becomes null, on an overwritten row too;
        // the numeric fields keep the row's value when missing.
        connection.username = object.optString("user", null);
        connection.password = object.optString("pass", null);
        // Example: mode=v gives 1; mode=x gives indexOf -1, raised to 0.
        connection.mode = Math.max(0, MODES.indexOf(object.optString("mode", "va")));
        connection.auth = Math.max(0, TARGETS.indexOf(object.optString("target", "d")));
        connection.srtMode = Math.max(0, SRT_MODES.indexOf(object.optString("srtmode", "c")));
        // optInt also falls back to the row's value when the text is not a number.
        connection.latency = object.optInt("srtlatency", connection.latency);
        connection.maxbw = object.optInt("srtmaxbw", connection.maxbw);
        connection.passphrase = object.optString("srtpass", null);
        connection.pbkeylen = object.optInt("srtpbkl", connection.pbkeylen);
        connection.streamid = object.optString("srtstreamid", null);
        // The RIST profile changes only when the link gives one, unlike mode, target and srtmode,
        // which reset to their first code.
        if (object.has("ristProfile")) {
            connection.ristProfile = Math.max(0, RIST_PROFILES.indexOf(object.optString("ristProfile")));
        }
        if (connection instanceof IncomingConnection) {
            ((IncomingConnection) connection).buffering = object.optInt("buffer", ((IncomingConnection) connection).buffering);
        }
        return connection;
    }

    private static void putString(Context context, SharedPreferences.Editor editor, JSONObject object, String field, int keyResId) {
        if (object.has(field)) {
            editor.putString(context.getString(keyResId), object.optString(field));
        }
    }

    /**
     * Stores field == onValue as a switch; true when the switch changes.
     */
    private static boolean putFlag(Context context, SharedPreferences.Editor editor, JSONObject object, String field, String onValue, int keyResId) {
        if (!object.has(field)) {
            return false;
        }
        // Example: audioOnly=on with onValue "on" stores true; audioOnly=1 stores false.
        boolean on = onValue.equals(object.optString(field));
        String key = context.getString(keyResId);
        // Compared with the stored value, where an unset switch counts as off.
        boolean changed = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false) != on;
        editor.putBoolean(key, on);
        return changed;
    }

    /**
     * Picks this device's camera facing as the link says ("0" back, "1" front), and the size and
     * frame rate of the link when that camera offers them.
     */
    public void updateCameraParameters(Context context) {
        // Without video settings there is nothing to match.
        if (mVideo.length() == 0) {
            return;
        }
        List<CameraInfo> cameras = CameraRegistry.getCameraList(context, CameraSettings.isUsingCamera2(context));
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        // The active camera is the default choice, and a camera field in the link can replace it.
        CameraInfo camera = CameraSettings.getActiveCameraInfo(context, cameras);
        if (mVideo.has("camera")) {
            // Any value other than "0" means front; the first camera with that facing wins, and if
            // none has it, the active camera stays.
            int facing = "0".equals(mVideo.optString("camera")) ? CameraCharacteristics.LENS_FACING_BACK : CameraCharacteristics.LENS_FACING_FRONT;
            for (CameraInfo info : cameras) {
                if (info.lensFacing == facing) {
                    camera = info;
                    editor.putString(context.getString(R.string.cam_key), info.cameraId);
                    break;
                }
            }
        }
        // A missing res gives one empty part and is skipped; "1280x720" gives 1280 and 720.
        String[] res = mVideo.optString("res").split("x");
        if (res.length == 2) {
            try {
                Streamer.Size size = new Streamer.Size(Integer.parseInt(res[0]), Integer.parseInt(res[1]));
                // With no camera, or no known sizes, any size is taken; otherwise it must be one
                // that the camera lists.
                if (camera == null || camera.recordSizes.isEmpty() || camera.recordSizes.contains(size)) {
                    editor.putInt(context.getString(R.string.stream_width), size.width)
                            .putInt(context.getString(R.string.stream_height), size.height);
                } else {
                    mErrors.add(context.getString(R.string.settings_wrong_value, "res", mVideo.optString("res")));
                }
            } catch (NumberFormatException e) {
                mErrors.add(context.getString(R.string.settings_wrong_value, "res", mVideo.optString("res")));
            }
        }
        if (mVideo.has("fps") && camera != null) {
            int fps = mVideo.optInt("fps");
            // The largest range of this camera that ends at the link's rate (Camera counts
            // frames per 1000 seconds).
            Streamer.FpsRange best = null;
            for (Streamer.FpsRange range : camera.fpsRanges) {
                // Example: for fps 30, the ranges [15,30] and [30,30] both end at 30, and [15,30]
                // is chosen for its lower minimum.
                if ((range.fpsMax == fps || range.fpsMax == fps * 1000) && (best == null || range.fpsMin < best.fpsMin)) {
                    best = range;
                }
            }
            if (best != null) {
                editor.putInt(context.getString(R.string.fps_range_min_key), best.fpsMin)
                        .putInt(context.getString(R.string.fps_range_max_key), best.fpsMax);
            } else {
                mErrors.add(context.getString(R.string.settings_wrong_value, "fps", mVideo.optString("fps")));
            }
        }
        editor.apply();
    }

    public boolean needRestart() {
        return mNeedRestart;
    }

    /**
     * What was imported, and what was refused, as HTML; empty when nothing was imported.
     */
    public String getImportResultBody(Context context, boolean html) {
        List<String> lines = new ArrayList<>();
        // These counts are set by importSettings and are all 0 before it runs.
        if (mNew + mUpdated > 0) {
            lines.add(context.getString(R.string.settings_imported_connections, mNew, mUpdated));
        }
        if (mTalkbackNew + mTalkbackUpdated > 0) {
            lines.add(context.getString(R.string.settings_imported_new_updated_talkback, mTalkbackNew, mTalkbackUpdated));
        }
        if (!mImportedSettings.isEmpty()) {
            lines.add(context.getString(R.string.settings_imported_settings, TextUtils.join(", ", mImportedSettings)));
        }
        // Errors alone never make a body: with nothing imported the answer is empty.
        if (lines.isEmpty()) {
            return "";
        }
        for (String error : mErrors) {
            // In HTML mode each error is escaped and coloured red; in text mode it is passed on as
            // it is.
            lines.add(html ? "<font color=\"red\">" + Html.escapeHtml(error) + "</font>" : error);
        }
        return TextUtils.join(html ? "<br>" : "\n", lines);
    }
}
