/*
 * Builds the encoder settings for the stream, for an NDI preview and for a custom recording,
 * reading each choice from the default shared preferences. It also holds display tables for AVC
 * and HEVC profiles, levels and bitrate modes, filtered by API level. newVideoConfig resolves the
 * mime type first, because the profile, bitrate and bitrate mode lookups all depend on it, and the
 * table bitrate also needs the size and fps already set. A stored profile, bitrate mode or codec
 * that the device's encoder rejects is removed from preferences, so later reads fall back to the
 * default. The preview and record configs are derived from a finished main config.
 */
package com.dorsara.streamer.settingsutils;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaCodecInfo.EncoderCapabilities;
import android.os.Build;

import androidx.preference.PreferenceManager;

import com.dorsara.libcommon.CameraInfo;
import com.dorsara.libcommon.MediaCodecUtils;
import com.dorsara.libstream.Streamer;
import com.dorsara.libstream.Streamer.Size;
import com.dorsara.libstream.VideoConfig;
import com.dorsara.streamer.Connection;
import com.dorsara.streamer.Connection_;
import com.dorsara.streamer.ObjectBox;
import com.dorsara.streamer.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static android.media.MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR;
import static android.media.MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR_FD;
import static android.media.MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CQ;
import static android.media.MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR;
import static java.lang.Boolean.parseBoolean;

/**
 * Only static members: there is no instance state, and every lookup reads the preferences again
 * when it is called.
 */
public class VideoEncoderSettings {

    /**
     * Predefined video resolutions for 16:9 format.
     */
    public static final List<Size> SIZES_16x9 = createSizesList();

    /**
     * Entries run from largest to smallest, each given as width by height, for example 1920x1080.
     */
    private static List<Size> createSizesList() {
        List<Size> list = new ArrayList<>();
        list.add(new Size(3840, 2160));
        list.add(new Size(2560, 1440));
        list.add(new Size(1920, 1080));
        list.add(new Size(1280, 720));
        list.add(new Size(960, 540));
        list.add(new Size(640, 360));
        return list;
    }

    /**
     * Keys are CodecProfileLevel profile constants and values are display labels; LinkedHashMap
     * keeps insertion order, so a list built from this map shows Baseline first, not entries
     * sorted by constant value.
     */
    public static final Map<Integer, String> AVC_PROFILES = createAvcProfilesMap();

    private static Map<Integer, String> createAvcProfilesMap() {
        Map<Integer, String> list = new LinkedHashMap<>();

        list.put(CodecProfileLevel.AVCProfileBaseline, "Baseline");
        // SDK_INT > O (26) means API 27 and up; older devices don't get these two entries.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            list.put(CodecProfileLevel.AVCProfileConstrainedBaseline, "Constrained Baseline");
            list.put(CodecProfileLevel.AVCProfileConstrainedHigh, "Constrained High");
        }
        list.put(CodecProfileLevel.AVCProfileExtended, "Extended");
        list.put(CodecProfileLevel.AVCProfileHigh, "High");
        list.put(CodecProfileLevel.AVCProfileHigh10, "High 10");
        list.put(CodecProfileLevel.AVCProfileHigh422, "High 4:2:2");
        list.put(CodecProfileLevel.AVCProfileHigh444, "High 4:4:4");
        list.put(CodecProfileLevel.AVCProfileMain, "Main");

        return Collections.unmodifiableMap(list);
    }

    public static final Map<Integer, String> AVC_LEVELS = createAvcLevelsMap();

    /**
     * Levels are inserted from lowest to highest, so iteration yields them in that order; newer
     * levels are appended only where the API has them.
     */
    private static Map<Integer, String> createAvcLevelsMap() {
        Map<Integer, String> list = new LinkedHashMap<>();

        list.put(CodecProfileLevel.AVCLevel1, "Level1");
        list.put(CodecProfileLevel.AVCLevel1b, "Level1b");
        list.put(CodecProfileLevel.AVCLevel11, "Level11");
        list.put(CodecProfileLevel.AVCLevel12, "Level12");
        list.put(CodecProfileLevel.AVCLevel13, "Level13");
        list.put(CodecProfileLevel.AVCLevel2, "Level2");
        list.put(CodecProfileLevel.AVCLevel21, "Level21");
        list.put(CodecProfileLevel.AVCLevel22, "Level22");
        list.put(CodecProfileLevel.AVCLevel3, "Level3");
        list.put(CodecProfileLevel.AVCLevel31, "Level31");
        list.put(CodecProfileLevel.AVCLevel32, "Level32");
        list.put(CodecProfileLevel.AVCLevel4, "Level4");
        list.put(CodecProfileLevel.AVCLevel41, "Level41");
        list.put(CodecProfileLevel.AVCLevel42, "Level42");
        list.put(CodecProfileLevel.AVCLevel5, "Level5");
        list.put(CodecProfileLevel.AVCLevel51, "Level51");
        // SDK_INT above KITKAT_WATCH means API 21 (Lollipop) and up.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            list.put(CodecProfileLevel.AVCLevel52, "Level52");
        }
        // SDK_INT above P means API 29 and up.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            list.put(CodecProfileLevel.AVCLevel6, "Level6");
            list.put(CodecProfileLevel.AVCLevel61, "Level61");
            list.put(CodecProfileLevel.AVCLevel62, "Level62");
        }

        return Collections.unmodifiableMap(list);
    }

    /**
     * HEVC profiles supported by platform.
     * Mapped constants correspond to MediaCodecInfo.CodecProfileLevel constants.
     */
    public static final Map<Integer, String> HEVC_PROFILES = createHevcProfilesMap();

    private static Map<Integer, String> createHevcProfilesMap() {
        Map<Integer, String> list = new LinkedHashMap<>();

        list.put(CodecProfileLevel.HEVCProfileMain, "Main");
        list.put(CodecProfileLevel.HEVCProfileMain10, "Main 10");
        // SDK_INT above M means API 24 and up.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            list.put(CodecProfileLevel.HEVCProfileMain10HDR10, "Main 10 HDR 10");
        }
        // API 29 and up only.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            list.put(CodecProfileLevel.HEVCProfileMain10HDR10Plus, "Main 10 HDR 10 Plus");
        }

        return Collections.unmodifiableMap(list);
    }

    /**
     * HEVC tiers and levels supported by platform.
     * Mapped constants correspond to MediaCodecInfo.CodecProfileLevel constants.
     */
    public static final Map<Integer, String> HEVC_LEVELS = createHevcLevelsMap();

    private static Map<Integer, String> createHevcLevelsMap() {
        Map<Integer, String> list = new LinkedHashMap<>();

        // Below API 21 this map stays empty; otherwise each level appears twice, Main tier then
        // High tier.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            list.put(CodecProfileLevel.HEVCMainTierLevel1, "MainTierLevel1");
            list.put(CodecProfileLevel.HEVCHighTierLevel1, "HighTierLevel1");
            list.put(CodecProfileLevel.HEVCMainTierLevel2, "MainTierLevel2");
            list.put(CodecProfileLevel.HEVCHighTierLevel2, "HighTierLevel2");
            list.put(CodecProfileLevel.HEVCMainTierLevel21, "MainTierLevel21");
            list.put(CodecProfileLevel.HEVCHighTierLevel21, "HighTierLevel21");
            list.put(CodecProfileLevel.HEVCMainTierLevel3, "MainTierLevel3");
            list.put(CodecProfileLevel.HEVCHighTierLevel3, "HighTierLevel3");
            list.put(CodecProfileLevel.HEVCMainTierLevel31, "MainTierLevel31");
            list.put(CodecProfileLevel.HEVCHighTierLevel31, "HighTierLevel31");
            list.put(CodecProfileLevel.HEVCMainTierLevel4, "MainTierLevel4");
            list.put(CodecProfileLevel.HEVCHighTierLevel4, "HighTierLevel4");
            list.put(CodecProfileLevel.HEVCMainTierLevel41, "MainTierLevel41");
            list.put(CodecProfileLevel.HEVCHighTierLevel41, "HighTierLevel41");
            list.put(CodecProfileLevel.HEVCMainTierLevel5, "MainTierLevel5");
            list.put(CodecProfileLevel.HEVCHighTierLevel5, "HighTierLevel5");
            list.put(CodecProfileLevel.HEVCMainTierLevel51, "MainTierLevel51");
            list.put(CodecProfileLevel.HEVCHighTierLevel51, "HighTierLevel51");
            list.put(CodecProfileLevel.HEVCMainTierLevel52, "MainTierLevel52");
            list.put(CodecProfileLevel.HEVCHighTierLevel52, "HighTierLevel52");
            list.put(CodecProfileLevel.HEVCMainTierLevel6, "MainTierLevel6");
            list.put(CodecProfileLevel.HEVCHighTierLevel6, "HighTierLevel6");
            list.put(CodecProfileLevel.HEVCMainTierLevel61, "MainTierLevel61");
            list.put(CodecProfileLevel.HEVCHighTierLevel61, "HighTierLevel61");
            list.put(CodecProfileLevel.HEVCMainTierLevel62, "MainTierLevel62");
            list.put(CodecProfileLevel.HEVCHighTierLevel62, "HighTierLevel62");
        }

        return Collections.unmodifiableMap(list);
    }

    /**
     * Bitrate modes supported by platform.
     * Mapped constants correspond to MediaCodecInfo.EncoderCapabilities constants.
     */
    public static final Map<Integer, String> BITRATE_MODES = createBitrateModesMap();

    private static Map<Integer, String> createBitrateModesMap() {
        Map<Integer, String> list = new LinkedHashMap<>();

        // Below API 21 no bitrate modes are offered and the map is empty.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            list.put(BITRATE_MODE_CQ, "Constant quality mode");
            list.put(BITRATE_MODE_VBR, "Variable bitrate mode");
            list.put(BITRATE_MODE_CBR, "Constant bitrate mode");
            // Frame-drop CBR is added from API 31 (S) on, so it is the last entry when present.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                list.put(BITRATE_MODE_CBR_FD, "Constant bitrate mode with frame drops");
            }
        }

        return Collections.unmodifiableMap(list);
    }

    /**
     * Assembles the stream's encoder config; the field order matters because bitRate reads
     * videoSize, fps and type from the partly filled config.
     */
    public static VideoConfig newVideoConfig(
            Context context,
            Size videoSize,
            float fps) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The default comes from a string resource; parseBoolean yields true only for "true" in
        // any case, so any other resource text means the workaround is off.
        boolean videoTimestampWorkaround = preferences.getBoolean(
                context.getString(R.string.sailfish_encoding_workaround_key),
                parseBoolean(context.getString(R.string.sailfish_encoding_workaround_default)));

        VideoConfig videoConfig = new VideoConfig();
        videoConfig.discardCameraTimestamp = videoTimestampWorkaround;
        // Set first because the resolution check, profile, bitrate and bitrate mode lookups all
        // take this type.
        videoConfig.type = mimeType(context);
        // Unless the user bypassed verification, the requested size is passed through
        // MediaCodecUtils.verifyResolution for the chosen type rather than used as given.
        if (verifyResolution(context)) {
            videoConfig.videoSize = MediaCodecUtils.verifyResolution(videoConfig.type, videoSize);
        } else {
            videoConfig.videoSize = videoSize;
        }
        videoConfig.fps = fps;
        videoConfig.keyFrameInterval = keyFrameInterval(context);
        videoConfig.profileLevel = profileLevel(context, videoConfig.type);
        // Runs after videoSize and fps are set, since the bitrate-table path computes from both.
        videoConfig.bitRate = bitRate(context, videoConfig);
        videoConfig.bitRateMode = bitRateMode(context, videoConfig.type);

        // SEI timecode has no default resource of its own: it is off until switched on.
        videoConfig.seiData = preferences.getBoolean(
                context.getString(R.string.metadata_sei_timecode_key), false) ?
                VideoConfig.SeiDataType.TIME_INFO : VideoConfig.SeiDataType.NONE;

        return videoConfig;
    }

    /**
     * Only the two supported mime types get short labels; any other string is returned unchanged.
     */
    public static String codecDisplayName(String mimeType) {
        return switch (mimeType) {
            case "video/avc" -> "H.264";
            case "video/hevc" -> "HEVC";
            default -> mimeType;
        };
    }

    /**
     * Frame rate for the stream, taken from the camera's configured range maximum or from the
     * default_fps resource when no range is stored.
     */
    public static float fps(Context context, CameraInfo cameraInfo) {
        Streamer.FpsRange fpsRange = CameraSettings.getFpsRange(context, cameraInfo);
        if (fpsRange == null) {
            // FPS range is not set in settings, use default value
            return Float.parseFloat(context.getString(R.string.default_fps));
        } else {
            // A maximum below 1000 is taken as plain frames per second; larger values are treated
            // as scaled by 1000, so 30000 becomes 30.0.
            if (fpsRange.fpsMax < 1000 ) {
                return fpsRange.fpsMax;
            } else {
                return fpsRange.fpsMax / 1000.0f;
            }
        }
    }

    public static int keyFrameInterval(Context context) {
        return Settings.parseIntSafe(context, R.string.key_frame_interval_key, R.string.key_frame_interval_default);
    }

    /**
     * Only "video/hevc" selects the HEVC profile key; any other type, including AVC, reads the AVC
     * key.
     */
    public static CodecProfileLevel profileLevel(Context context, String mimeType) {
        String key = context.getString(
                "video/hevc".equals(mimeType) ? R.string.hevc_codec_profile_key : R.string.avc_codec_profile_key
        );
        return profileLevel(context, mimeType, key);
    }

    /**
     * Shared by the stream and record paths, which pass different keys. It returns null before API
     * 21, when the option-none value is stored, or when no encoder is found for the type.
     */
    static CodecProfileLevel profileLevel(Context context, String mimeType, String key) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return null;
        }

        String optionNone = context.getString(R.string.option_value_none);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The stored value is a profile constant written as a decimal string, or the option-none
        // marker.
        String profileVal = preferences.getString(key, optionNone);

        if (optionNone.equals(profileVal)) {
            return null;
        }

        try {
            int profile = Integer.parseInt(profileVal);
            MediaCodecInfo mediaCodecInfo = MediaCodecUtils.selectCodec(mimeType);
            if (mediaCodecInfo != null) {
                CodecCapabilities capabilities = mediaCodecInfo.getCapabilitiesForType(mimeType);

                // The first capability entry with the stored profile is returned, carrying
                // whatever level the encoder lists with it.
                for (CodecProfileLevel pl : capabilities.profileLevels) {
                    if (pl.profile == profile) {
                        return pl;
                    }
                }

                // An unsupported profile is thrown as NumberFormatException so that it shares the
                // cleanup path with unparsable text; for example "abc" or a profile the encoder
                // lacks both remove the key and return null.
                throw new NumberFormatException();
            }
        } catch (NumberFormatException ignored) {
            // After removal the next read gets option-none, so this setting no longer triggers a
            // codec lookup on every call.
            preferences.edit().remove(key).apply();
        }

        return null;
    }

    /**
     * Result is in bits per second. The table path keys the recommendation on the shorter side, so
     * 1920x1080 at 30 fps asks for the 1080 rate, while the manual path reads kbps from the
     * bitrate preference.
     */
    public static int bitRate(Context context, VideoConfig videoConfig) {
        final int bitRateKpbs;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs.getBoolean(
                context.getString(R.string.use_bitrate_table_key),
                parseBoolean(context.getString(R.string.use_bitrate_table_default)))
        ) {
            final int optimalResolution = Math.min(videoConfig.videoSize.width, videoConfig.videoSize.height);
            bitRateKpbs = MediaCodecUtils.recommendedBitrateKbps(videoConfig.type, optimalResolution, videoConfig.fps);
        } else {
            bitRateKpbs = Settings.parseIntSafe(context, R.string.bitrate_key, R.string.bitrate_default);
        }
        // Kilobits to bits: a stored 4500 becomes 4,500,000.
        return bitRateKpbs * 1000;
    }

    /**
     * Returns -1 when no bitrate mode applies: before API 21, when option-none is stored, when no
     * encoder is found, or after an unsupported value is cleared.
     */
    public static int bitRateMode(Context context, String mimeType) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return -1;
        }

        // Only "video/avc" selects the AVC key; any other type reads the HEVC key.
        String key = context.getString(
                "video/avc".equals(mimeType) ? R.string.avc_bitrate_mode_key : R.string.hevc_bitrate_mode_key
        );

        String optionNone = context.getString(R.string.option_value_none);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String bitRateModeVal = prefs.getString(key, optionNone);

        if (optionNone.equals(bitRateModeVal)) {
            return -1;
        }

        try {
            int bitRateMode = Integer.parseInt(bitRateModeVal);
            MediaCodecInfo mediaCodecInfo = MediaCodecUtils.selectCodec(mimeType);
            if (mediaCodecInfo != null) {
                CodecCapabilities capabilities = mediaCodecInfo.getCapabilitiesForType(mimeType);
                EncoderCapabilities encoderCapabilities = capabilities.getEncoderCapabilities();
                // The stored mode is validated against this encoder's capabilities; an unsupported
                // one, like text that fails to parse, reaches the catch and is removed.
                if (encoderCapabilities.isBitrateModeSupported(bitRateMode)) {
                    return bitRateMode;
                }

                throw new NumberFormatException();
            }
        } catch (NumberFormatException ignored) {
            prefs.edit().remove(key).apply();
        }

        return -1;
    }

    public static String mimeType(Context context) {
        return mimeType(context, R.string.video_codec_key);
    }

    /**
     * The keyRes overload lets another settings screen reuse the same validation with its own
     * preference key.
     */
    static String mimeType(Context context, int keyRes) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return "video/avc";
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String mimeType = prefs.getString(context.getString(keyRes), "video/avc");

        // Anything other than the two supported types is wiped with commit, which writes
        // synchronously before AVC is returned.
        if (!"video/avc".equals(mimeType) && !"video/hevc".equals(mimeType)) {
            // broken value in the settings
            prefs.edit().remove(context.getString(keyRes)).commit();
            return "video/avc";
        }

        if ("video/hevc".equals(mimeType)) {
            // check the device capabilities
            MediaCodecInfo codecInfo = MediaCodecUtils.selectCodec("video/hevc");
            // With no HEVC encoder on the device, this call yields AVC but leaves the stored HEVC
            // choice in place.
            if (codecInfo == null) {
                return "video/avc";
            }
        }

        return mimeType;
    }

    /**
     * True unless the user turned on the bypass preference, whose default comes from a string
     * resource.
     */
    public static boolean verifyResolution(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean bypassVerification = prefs.getBoolean(context.getString(R.string.bypass_resolution_verification_key),
                parseBoolean(context.getString(R.string.bypass_resolution_verification_default)));
        return !bypassVerification;
    }

    /**
     * Returns null when no connection is both active and marked as preview.
     */
    public static VideoConfig newNdiPreviewVideoConfig(VideoConfig mainVideoConfig) {
        // Reduced-quality config, only when an active preview connection exists
        long connections = ObjectBox.get().boxFor(Connection.class).query()
                .equal(Connection_.active, true)
                .equal(Connection_.preview, true)
                .build().count();
        boolean isNdiPreview = connections > 0;

        if (isNdiPreview) {
            // keyFrameInterval, profileLevel and seiData are not copied from the main config, so
            // they keep whatever a new VideoConfig holds.
            VideoConfig previewVideoConfig = new VideoConfig();
            previewVideoConfig.type = mainVideoConfig.type;
            previewVideoConfig.videoSize = new Size(640, 360);
            // Frame rate is capped at 30: a 60 fps stream previews at 30, while 25 stays 25.
            previewVideoConfig.fps = Math.min(mainVideoConfig.fps, 30f);
            // HEVC gets 250 kbps and any other type 500 kbps, at a fixed 640x360 size.
            previewVideoConfig.bitRate = "video/hevc".equals(mainVideoConfig.type) ?
                    250_000 : 500_000;
            previewVideoConfig.bitRateMode = mainVideoConfig.bitRateMode;
            return previewVideoConfig;
        }
        return null;
    }

    /**
     * The custom recorder's encoding (record screen), or null when the recording takes the
     * stream's video. Without a size of its own it has the stream's.
     */
    public static VideoConfig newRecordVideoConfig(Context context, VideoConfig mainVideoConfig) {
        // Returning null here tells the caller to record the stream's own video.
        if (!MediaFileSettings.useCustomEncoder(context)) {
            return null;
        }
        // May be null when no custom size is stored; the main config's size is then used.
        Size videoSize = MediaFileSettings.videoSize(context);
        // The custom size is a landscape one; a vertical stream records it upright, like its own.
        if (videoSize != null && Settings.verticalVideo(context, false)) {
            // For example 1280x720 becomes 720x1280.
            videoSize = new Size(videoSize.height, videoSize.width);
        }
        VideoConfig recordVideoConfig = new VideoConfig();
        // The record codec is read from its own preference, so it may differ from the stream's
        // type.
        recordVideoConfig.type = MediaFileSettings.mimeType(context);
        recordVideoConfig.videoSize = videoSize != null ? videoSize : mainVideoConfig.videoSize;
        // Frame rate and key-frame interval always follow the stream, whatever size or codec the
        // recording uses.
        recordVideoConfig.fps = mainVideoConfig.fps;
        recordVideoConfig.keyFrameInterval = mainVideoConfig.keyFrameInterval;
        // The record screen has its own profile keys, so an unsupported record profile clears only
        // that key, not the stream's.
        recordVideoConfig.profileLevel = profileLevel(context, recordVideoConfig.type, context.getString(
                "video/hevc".equals(recordVideoConfig.type) ? R.string.hevc_codec_profile_record_key : R.string.avc_codec_profile_record_key));
        // The record bitrate is in kbps like the stream's and shares its default resource;
        // multiplying by 1000 gives bits per second.
        recordVideoConfig.bitRate = Settings.parseIntSafe(context, R.string.record_bitrate_key, R.string.bitrate_default) * 1000;
        // No record-specific key is used here: the mode comes from the stream's AVC or HEVC
        // bitrate-mode preference for the record type.
        recordVideoConfig.bitRateMode = bitRateMode(context, recordVideoConfig.type);
        return recordVideoConfig;
    }
}
