/*
 * Builds a deep link by appending the app's current settings as query parameters to a Uri.Builder
 * owned by the caller. Encoder, audio and recording settings use keys of the form
 * enc[group][field], and connection settings use prefix[][field]. Each method reads default
 * SharedPreferences or the settings helpers on its own, so the methods do not depend on each
 * other's results. Several parameters are added only when their stored value is non-empty. The
 * string tables turn stored integer choices into short codes, and indices at or beyond a table's
 * length send nothing.
 */
package com.dorsara.streamer.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.camera2.CameraCharacteristics;
import android.net.Uri;

import androidx.preference.PreferenceManager;

import com.dorsara.libcommon.CameraInfo;
import com.dorsara.libcommon.CameraRegistry;
import com.dorsara.libstream.Streamer;
import com.dorsara.streamer.Connection;
import com.dorsara.streamer.IncomingConnection;
import com.dorsara.streamer.R;
import com.dorsara.streamer.settingsutils.AudioSettings;
import com.dorsara.streamer.settingsutils.CameraSettings;
import com.dorsara.streamer.settingsutils.MediaFileSettings;
import com.dorsara.streamer.settingsutils.Settings;
import com.dorsara.streamer.settingsutils.VideoEncoderSettings;

import java.util.List;
import java.util.Locale;

class DeepLinkBuilder {

    /**
     * Indexed by Connection.mode, so mode 1 sends "v".
     */
    private static final String[] GROVE_MODE_MAP = {"va", "v", "a"};
    /**
     * Indexed by Connection.auth for rtmp URLs. Index 0 is never sent because connToGrove requires
     * auth > 0.
     */
    private static final String[] GROVE_TARGET_MAP = {"d", "lime", "peri", "rtmp", "aka"};
    private static final String[] GROVE_RIST_PROFILE_MAP = {"s", "m", "a"};
    /**
     * Indexed by Connection.srtMode for srt URLs.
     */
    private static final String[] GROVE_SRT_MODE_MAP = {"c", "l", "r"};

    /**
     * Returns early when no camera is listed or no active camera is found, and then no enc[vid]
     * parameter is added at all, including the ones that do not depend on the camera.
     */
    static void groveVideoConfig(Context context, Uri.Builder builder) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        final boolean isCamera2 = CameraSettings.isUsingCamera2(context);
        List<CameraInfo> cameraInfoList = CameraRegistry.getCameraList(
                context,
                isCamera2
        );
        if (cameraInfoList.size() == 0) {
            return;
        }
        CameraInfo cameraInfo = CameraSettings.getActiveCameraInfo(context, cameraInfoList);
        if (cameraInfo == null ) {
            return;
        }
        // A back camera sends "0" and any other lens facing sends "1".
        String cameraValue = cameraInfo.lensFacing == CameraCharacteristics.LENS_FACING_BACK ? "0" : "1";
        builder.appendQueryParameter("enc[vid][camera]", cameraValue);

        final Streamer.Size currentVideoSize = CameraSettings.getVideoSize(context, cameraInfo);
        // Locale.ENGLISH keeps the digits ASCII, so a 1920 by 1080 size sends "1920x1080".
        builder.appendQueryParameter("enc[vid][res]", String.format(Locale.ENGLISH, "%dx%d", currentVideoSize.width, currentVideoSize.height));

        boolean verticalVideo = Settings.verticalVideo(context, false);
        builder.appendQueryParameter("enc[vid][orientation]", verticalVideo ? "portrait" : "landscape");

        // lockOrientationOnStreamStart is true for every mode but follow.
        final boolean followRotation = !Settings.lockOrientationOnStreamStart(context);
        builder.appendQueryParameter("enc[vid][liveRotation]", followRotation ? "follow" : "lock");

        Streamer.FpsRange fpsRange = CameraSettings.fpsRange(context);
        if (fpsRange != null) {
            // Only the upper bound of the range is sent, so a 15 to 30 range sends "30".
            builder.appendQueryParameter("enc[vid][fps]", String.format(Locale.ENGLISH, "%d", fpsRange.fpsMax));
        }

        // The stored string is passed through unchanged, and an unset value, read as the empty
        // default, is omitted.
        String bitRate = preferences.getString(context.getString(R.string.bitrate_key), "");
        if (!bitRate.isEmpty()) {
            builder.appendQueryParameter("enc[vid][bitrate]", bitRate);
        }

        String mimeType = VideoEncoderSettings.mimeType(context);
        // Any MIME type other than video/hevc is reported as avc.
        String format = mimeType.equals("video/hevc") ? "hevc" : "avc";
        builder.appendQueryParameter("enc[vid][format]", format);

        String keyFrameInterval = preferences.getString(context.getString(R.string.key_frame_interval_key), "");
        if (!keyFrameInterval.isEmpty()) {
            builder.appendQueryParameter("enc[vid][keyframe]", keyFrameInterval);
        }

        // The adaptive mode is sent only when it differs from the resource's off value, and
        // adaptiveFps is sent only in that case.
        String defaultAdaptive = context.getString(R.string.adaptive_bitrate_value_off);
        String adaptiveBitrateValue = preferences.getString(context.getString(R.string.adaptive_bitrate_key), defaultAdaptive);
        if (!adaptiveBitrateValue.equals(defaultAdaptive)) {
            builder.appendQueryParameter("enc[vid][adaptiveBitrate]", adaptiveBitrateValue);

            boolean adaptiveFps = Settings.adaptiveFps(context);
            builder.appendQueryParameter("enc[vid][adaptiveFps]", adaptiveFps ? "1" : "0");
        }

        // The default comes from a string resource. Boolean.parseBoolean gives true only for
        // "true", ignoring case.
        boolean foregroundService = preferences.getBoolean(context.getString(R.string.foreground_service_key),
                Boolean.parseBoolean(context.getString(R.string.foreground_service_default)));
        builder.appendQueryParameter("enc[vid][background]", foregroundService ? "1" : "0");
    }

    static void groveAudioConfig(Context context, Uri.Builder builder) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        String channelValue = preferences.getString(context.getString(R.string.channel_count_key), "");
        if (!channelValue.isEmpty()) {
            builder.appendQueryParameter("enc[aud][channels]", channelValue);
        }

        // Only values in whole kbps are sent, converted from bps to kbps
        String bitRateValue = preferences.getString(context.getString(R.string.audio_bitrate_key), "");
        // For example, "128000" sends "128", while a value such as "96500" is dropped entirely.
        if (!bitRateValue.isEmpty() && bitRateValue.endsWith("000")) {
            bitRateValue = bitRateValue.substring(0, bitRateValue.length() - 3);
            builder.appendQueryParameter("enc[aud][bitrate]", bitRateValue);
        }

        String samplesValue = preferences.getString(context.getString(R.string.sample_rate_key), "");
        if (!samplesValue.isEmpty()) {
            builder.appendQueryParameter("enc[aud][samples]", samplesValue);
        }

        // The parameter is absent, rather than "off", when radio mode is disabled.
        boolean isRadioMode = AudioSettings.radioMode(context);
        if (isRadioMode) {
            builder.appendQueryParameter("enc[aud][audioOnly]", "on");
        }
    }

    /**
     * The enable flag is always sent. The duration is sent only when recording is on, and it falls
     * back to the default resource when unset.
     */
    static void groveRecordConfig(Context context, Uri.Builder builder) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        boolean record = MediaFileSettings.record(context);
        builder.appendQueryParameter("enc[record][enable]", record ? "on" : "off");
        if (record) {
            String recordDurationValue = preferences.getString(
                    context.getString(R.string.record_duration_key),
                    context.getString(R.string.record_duration_default));
            builder.appendQueryParameter("enc[record][duration]", recordDurationValue);
        }
    }

    /**
     * Incoming connections use the prefix "tb" and all others use "conn". conn.url must be
     * non-null, because startsWith is called on it below.
     */
    static void connToGrove(Connection conn, Uri.Builder builder) {
        String prefix = conn instanceof IncomingConnection ? "tb" : "conn";

        builder.appendQueryParameter(key(prefix, "url"), conn.url);
        builder.appendQueryParameter(key(prefix, "name"), conn.name);
        // The overwrite flag is always on. The active flag is sent only when it is off.
        builder.appendQueryParameter(key(prefix, "overwrite"), "on");
        if (!conn.active) {
            builder.appendQueryParameter(key(prefix, "active"), "off");
        }

        // Null or empty credentials are omitted.
        if (conn.username != null && !conn.username.isEmpty()) {
            builder.appendQueryParameter(key(prefix, "user"), conn.username);
        }
        if (conn.password != null && !conn.password.isEmpty()) {
            builder.appendQueryParameter(key(prefix, "pass"), conn.password);
        }

        if (conn.mode < GROVE_MODE_MAP.length) {
            builder.appendQueryParameter(key(prefix, "mode"), GROVE_MODE_MAP[conn.mode]);
        }

        // The prefix check matches any URL starting with "rtmp", so rtmps URLs also get a target.
        if (conn.url.startsWith("rtmp") && conn.auth > 0
                && conn.auth < GROVE_TARGET_MAP.length) {
            builder.appendQueryParameter(key(prefix, "target"), GROVE_TARGET_MAP[conn.auth]);
        }

        // For srt URLs, latency and maxbw are always sent. The key length is sent only together
        // with a non-empty passphrase.
        if (conn.url.startsWith("srt")) {
            if (conn.srtMode < GROVE_SRT_MODE_MAP.length) {
                builder.appendQueryParameter(key(prefix, "srtmode"), GROVE_SRT_MODE_MAP[conn.srtMode]);
            }
            builder.appendQueryParameter(key(prefix, "srtlatency"), Integer.toString(conn.latency));
            builder.appendQueryParameter(key(prefix, "srtmaxbw"), Integer.toString(conn.maxbw));
            if (conn.passphrase != null && !conn.passphrase.isEmpty()) {
                builder.appendQueryParameter(key(prefix, "srtpass"), conn.passphrase);
                builder.appendQueryParameter(key(prefix, "srtpbkl"), Integer.toString(conn.pbkeylen));
            }
            if (conn.streamid != null && !conn.streamid.isEmpty()) {
                builder.appendQueryParameter(key(prefix, "srtstreamid"), conn.streamid);
            }
        }

        // The RIST profile code is sent only for URLs starting with "rist".
        if (conn.url.startsWith("rist") && conn.ristProfile < GROVE_RIST_PROFILE_MAP.length) {
            builder.appendQueryParameter(key(prefix, "ristProfile"), GROVE_RIST_PROFILE_MAP[conn.ristProfile]);
        }

        // The buffering value exists only on IncomingConnection, so the cast is guarded by the
        // same check that chose the "tb" prefix.
        if (conn instanceof IncomingConnection) {
            builder.appendQueryParameter(key(prefix, "buffer"), Integer.toString(((IncomingConnection)conn).buffering));
        }
    }

    /**
     * For example, key("conn", "url") gives "conn[][url]".
     */
    private static String key(String prefix, String name) {
        return prefix + "[][" + name + "]";
    }
}
