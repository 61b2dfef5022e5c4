/*
 * Turns stored audio preferences into typed values: small readers for single settings, and
 * newAudioConfig, which combines them into an AudioConfig. Every reader uses the default
 * SharedPreferences, with keys and defaults taken from string resources. newAudioConfig replaces
 * missing or unparsable strings that it parses itself with fixed fallbacks.
 */
package com.dorsara.streamer.settingsutils;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioDeviceInfo;
import android.media.MediaRecorder;
import android.media.audiofx.AudioEffect;

import androidx.preference.PreferenceManager;

import com.dorsara.libstream.AudioConfig;
import com.dorsara.streamer.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Readers of the audio screen's settings.
 */
public final class AudioSettings {

    /**
     * Names of the AudioDeviceInfo.TYPE_* values of API 23, for the audio routing hints.
     */
    public static final Map<Integer, String> AUDIO_DEVICE_TYPE_23 = createDeviceTypeMap();

    /**
     * Wrapped as unmodifiable, so callers cannot change the public constant; a type that is not
     * listed looks up as null.
     */
    private static Map<Integer, String> createDeviceTypeMap() {
        Map<Integer, String> map = new HashMap<>();
        map.put(AudioDeviceInfo.TYPE_AUX_LINE, "AUX_LINE");
        map.put(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, "BLUETOOTH_A2DP");
        map.put(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, "BLUETOOTH_SCO");
        map.put(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, "BUILTIN_EARPIECE");
        map.put(AudioDeviceInfo.TYPE_BUILTIN_MIC, "BUILTIN_MIC");
        map.put(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, "BUILTIN_SPEAKER");
        map.put(AudioDeviceInfo.TYPE_DOCK, "DOCK");
        map.put(AudioDeviceInfo.TYPE_FM, "FM");
        map.put(AudioDeviceInfo.TYPE_FM_TUNER, "FM_TUNER");
        map.put(AudioDeviceInfo.TYPE_HDMI, "HDMI");
        map.put(AudioDeviceInfo.TYPE_HDMI_ARC, "HDMI_ARC");
        map.put(AudioDeviceInfo.TYPE_IP, "IP");
        map.put(AudioDeviceInfo.TYPE_LINE_ANALOG, "LINE_ANALOG");
        map.put(AudioDeviceInfo.TYPE_LINE_DIGITAL, "LINE_DIGITAL");
        map.put(AudioDeviceInfo.TYPE_TELEPHONY, "TELEPHONY");
        map.put(AudioDeviceInfo.TYPE_TV_TUNER, "TV_TUNER");
        map.put(AudioDeviceInfo.TYPE_UNKNOWN, "UNKNOWN");
        map.put(AudioDeviceInfo.TYPE_USB_ACCESSORY, "USB_ACCESSORY");
        map.put(AudioDeviceInfo.TYPE_USB_DEVICE, "USB_DEVICE");
        map.put(AudioDeviceInfo.TYPE_WIRED_HEADPHONES, "WIRED_HEADPHONES");
        map.put(AudioDeviceInfo.TYPE_WIRED_HEADSET, "WIRED_HEADSET");
        return Collections.unmodifiableMap(map);
    }

    private AudioSettings() {
    }

    public static int channelCount(Context context) {
        return Settings.parseIntSafe(context, R.string.channel_count_key, R.string.channel_count_default);
    }

    public static boolean useBluetooth(Context context) {
        return getBoolean(context, R.string.bluetooth_key, R.string.bluetooth_default);
    }

    public static boolean radioMode(Context context) {
        return getBoolean(context, R.string.radio_mode_key, R.string.radio_mode_default);
    }

    /**
     * Input gain in dB, -40..+10, as the audio screen stores it (a float).
     */
    public static float audioGainDb(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        float gain = preferences.getFloat(context.getString(R.string.input_gain_db_key),
                Float.parseFloat(context.getString(R.string.input_gain_default)));
        // The stored value is clamped: -55 reads as -40 and 12.5 as 10. The default comes from a
        // string resource parsed as a float.
        return Math.max(-40f, Math.min(10f, gain));
    }

    /**
     * True for exactly the three effect types that audioEffect has switches for.
     */
    public static boolean isVOIPEffect(UUID type) {
        return AudioEffect.EFFECT_TYPE_AEC.equals(type)
                || AudioEffect.EFFECT_TYPE_AGC.equals(type)
                || AudioEffect.EFFECT_TYPE_NS.equals(type);
    }

    /**
     * Whether the switch of the AEC, AGC or NS effect is on; false for any other type.
     */
    public static boolean audioEffect(Context context, UUID type) {
        final int key;
        // Each of the three types maps to its own switch key; any other type returns before a
        // preference is read.
        if (AudioEffect.EFFECT_TYPE_AEC.equals(type)) {
            key = R.string.audio_fx_aec_key;
        } else if (AudioEffect.EFFECT_TYPE_AGC.equals(type)) {
            key = R.string.audio_fx_agc_key;
        } else if (AudioEffect.EFFECT_TYPE_NS.equals(type)) {
            key = R.string.audio_fx_ns_key;
        } else {
            return false;
        }
        // An effect whose switch was never stored reads as off.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(key), false);
    }

    public static AudioConfig newAudioConfig(Context context) {
        AudioConfig config = new AudioConfig();
        // channelCount is set before the bitrate, which is derived from it below.
        config.sampleRate = Settings.parseIntSafe(context, R.string.sample_rate_key, R.string.sample_rate_default);
        config.channelCount = channelCount(context);
        if (useBluetooth(context)) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            String source = preferences.getString(context.getString(R.string.bluetooth_src_key), null);
            try {
                // Integer.parseInt(null) also throws NumberFormatException, so a missing Bluetooth
                // source falls back the same way as an unparsable one.
                config.audioSource = Integer.parseInt(source);
            } catch (NumberFormatException e) {
                // Bluetooth SCO audio comes through the communication source.
                config.audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
            }
        } else {
            config.audioSource = Settings.parseIntSafe(context, R.string.audio_src_key, R.string.audio_src_default);
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The audio screen stores a MicrophoneDirection value; "follow camera" is settled by
        // microphoneFollowsCamera's caller, which knows the camera.
        try {
            // -1 marks no fixed direction. The follow-camera choice short-circuits before parsing,
            // and a missing or unparsable value also gives -1.
            config.microphoneDirection = microphoneFollowsCamera(context) ? -1 : Integer.parseInt(
                    preferences.getString(context.getString(R.string.microphone_direction_key), null));
        } catch (NumberFormatException e) {
            config.microphoneDirection = -1;
        }
        // The bitrate list holds bits per second, or the auto value: 64 kbps a channel.
        String auto = context.getString(R.string.audio_bitrate_value_auto);
        // The auto value is itself the default when nothing is stored.
        String bitRate = preferences.getString(context.getString(R.string.audio_bitrate_key), auto);
        try {
            // Example: auto with 2 channels gives 128000, and an unparsable stored value falls
            // back to the same.
            config.bitRate = auto.equals(bitRate) ? 64000 * config.channelCount : Integer.parseInt(bitRate);
        } catch (NumberFormatException e) {
            config.bitRate = 64000 * config.channelCount;
        }
        return config;
    }

    /**
     * False when nothing is stored, since equals(null) is false.
     */
    public static boolean microphoneFollowsCamera(Context context) {
        return context.getString(R.string.microphone_direction_value_follow_camera).equals(
                PreferenceManager.getDefaultSharedPreferences(context).getString(
                        context.getString(R.string.microphone_direction_key), null));
    }

    static boolean getBoolean(Context context, int keyResId, int defaultResId) {
        // Boolean.parseBoolean gives true only for "true", ignoring case, so any other default
        // resource reads as false.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(keyResId),
                Boolean.parseBoolean(context.getString(defaultResId)));
    }
}
