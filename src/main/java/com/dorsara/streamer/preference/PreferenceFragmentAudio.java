/*
 * Builds the audio settings screen from an XML layout and then adapts it to the device. On
 * Lollipop and later it asks the AAC encoder for its sample rates and its input channel limit. The
 * sample-rate and channel lists are rebuilt from those values, and a saved choice is kept only if
 * it is still offered. The gain slider turns its integer position into decibels through the shared
 * mGainDb field and saves the result after a short pause. Effect switches, the visible audio
 * source and the microphone-direction entry follow device support and current settings, and later
 * setting changes arrive in onSharedPreferenceChanged.
 */
package com.dorsara.streamer.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.audiofx.AudioEffect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreference;

import com.dorsara.libcommon.MediaCodecUtils;
import com.dorsara.streamer.R;
import com.dorsara.streamer.settingsutils.AudioSettings;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.UUID;

public final class PreferenceFragmentAudio extends PreferenceFragmentBase {
    /**
     * Used only for non-zero gain; exactly 0 dB is shown through a string resource instead. The
     * negative subpattern supplies only its prefix and suffix, and the digits follow the positive
     * one; both carry the unit.
     */
    private static final NumberFormat gainFmt = new DecimalFormat("+#,#0.0 dB;-# dB");
    /**
     * Slider scale: position p gives p / steps * total - shift dB, so position 0 is -40 dB and
     * position 50 is +10 dB, 1 dB per step; moveGainSlider applies the inverse.
     */
    private final float total = 50, shift = 40, steps = 50;
    /**
     * Gain last set by the slider or the reset; saveGain writes this field, so it must be updated
     * before a save is posted.
     */
    private float mGainDb;
    /**
     * These defaults stay in place when the codec query below is skipped on releases before
     * Lollipop or finds no AAC encoder.
     */
    private int[] mSupportedSampleRates = new int[]{44100};
    private int mMaxInputChannelCount = 1;
    /**
     * Main-thread handler used only to delay gain saves; its queue holds at most one pending save
     * because earlier ones are removed before each post.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The layout loads before the context check, so the entries exist even when the rest of
        // the set-up is skipped.
        setPreferencesFromResource(R.xml.prefs_audio, rootKey);

        final Context ctx = getCtx();
        if (ctx == null) {
            return;
        }

        // The capability query needs API 21; when it is skipped or no AAC encoder is found, the
        // field defaults (44100 Hz, mono) drive the lists below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final MediaCodecInfo mediaCodecInfo = MediaCodecUtils.selectCodec(MediaFormat.MIMETYPE_AUDIO_AAC);
            if (mediaCodecInfo != null) {
                final MediaCodecInfo.CodecCapabilities mediaCodecCap = mediaCodecInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_AUDIO_AAC);
                MediaCodecInfo.AudioCapabilities audioCap = mediaCodecCap.getAudioCapabilities();
                mSupportedSampleRates = audioCap.getSupportedSampleRates();
                mMaxInputChannelCount = audioCap.getMaxInputChannelCount();
            }
        }
        // These run after the codec query because the sample-rate and channel lists are built from
        // its results.
        initSampleRate();
        initChannelCount();
        initGain(ctx);
        initAudioEffects();
        // Only the bitrate summary goes through the base class here; the other lists set their
        // summaries themselves.
        updateSummary(getString(R.string.audio_bitrate_key));

        updateBluetooth(ctx);

        final ListPreference listPreference = findPreference(getString(R.string.microphone_direction_key));
        if (listPreference != null) {
            // Hidden below Android 10 (API 29); the summary still shows the stored entry.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                listPreference.setVisible(false);
            }
            listPreference.setSummary(listPreference.getEntry());
        }
    }

    /**
     * Replaces the XML entries with the encoder's rates, written as plain numbers, so each label
     * equals its value. If the stored value is not among them, the first rate is chosen; e.g.
     * rates {8000, 16000, 48000} with saved "44100" become "8000". A null or empty array leaves
     * the XML entries untouched.
     */
    private void initSampleRate() {
        final ListPreference listPreference = findPreference(getString(R.string.sample_rate_key));
        if (listPreference == null) {
            return;
        }
        if (mSupportedSampleRates == null || mSupportedSampleRates.length == 0) {
            listPreference.setSummary(listPreference.getEntry());
            return;
        }
        final String[] sampleRateEntries = new String[mSupportedSampleRates.length];
        final String[] sampleRateEntryValues = new String[mSupportedSampleRates.length];
        final String savedValue = listPreference.getValue();
        boolean valueFound = false;
        for (int i = 0; i < mSupportedSampleRates.length; ++i) {
            sampleRateEntries[i] = Integer.toString(mSupportedSampleRates[i]);
            sampleRateEntryValues[i] = Integer.toString(mSupportedSampleRates[i]);
            if (sampleRateEntryValues[i].equals(savedValue)) {
                valueFound = true;
            }
        }
        listPreference.setEntries(sampleRateEntries);
        listPreference.setEntryValues(sampleRateEntryValues);
        // setValue stores the fallback, so it also replaces the saved setting.
        if (!valueFound) {
            listPreference.setValue(sampleRateEntries[0]);
        }
        listPreference.setSummary(listPreference.getEntry());
    }

    /**
     * Offers only mono when the encoder accepts at most one input channel; otherwise it offers
     * mono and stereo with the values "1" and "2". A saved value that is no longer offered, such
     * as "2" on a mono-only encoder, is reset to "1".
     */
    private void initChannelCount() {
        final ListPreference listPreference = findPreference(getString(R.string.channel_count_key));
        if (listPreference == null) {
            return;
        }
        final String[] channelCountEntries;
        final String[] channelCountEntryValues;
        if (mMaxInputChannelCount <= 1) {
            channelCountEntries = new String[]{getString(R.string.mono)};
            channelCountEntryValues = new String[]{"1"};
        } else {
            channelCountEntries = new String[]{getString(R.string.mono), getString(R.string.stereo)};
            channelCountEntryValues = new String[]{"1", "2"};
        }
        boolean valueFound = false;
        final String savedValue = listPreference.getValue();
        for (String item : channelCountEntryValues) {
            if (item.equals(savedValue)) {
                valueFound = true;
                break;
            }
        }
        listPreference.setEntries(channelCountEntries);
        listPreference.setEntryValues(channelCountEntryValues);
        if (!valueFound) {
            listPreference.setValue(channelCountEntryValues[0]);
        }
        listPreference.setSummary(listPreference.getEntry());
    }

    /**
     * Both the slider and the reset entry must exist; if either one is missing, neither gets
     * listeners.
     */
    private void initGain(Context ctx) {
        final SeekBarPreference slider = findPreference(getString(R.string.input_gain_slider_key));
        final Preference reset = findPreference(getString(R.string.input_gain_reset_key));

        if (slider == null || reset == null) {
            return;
        }

        // Continuous updates make the change listener fire while dragging, so the summary follows
        // the thumb.
        slider.setUpdatesContinuously(true);

        // Clicking either the slider or the reset entry sets 0 dB and saves at once, without the
        // delay.
        final Preference.OnPreferenceClickListener resetClickListener = p -> {
            moveGainSlider(ctx, slider, 0);
            saveGain(ctx);
            return true;
        };
        slider.setOnPreferenceClickListener(resetClickListener);
        reset.setOnPreferenceClickListener(resetClickListener);

        slider.setOnPreferenceChangeListener((p, newValue) -> {
            final int progress = (int) newValue;
            // Example: progress 37 gives 37 / 50 * 50 - 40 = -3.0 dB.
            mGainDb = (progress / steps) * total - shift;
            updateGainText(ctx, slider);
            // Earlier pending saves are dropped first, so only the value still held 100 ms after
            // the last move is written.
            mHandler.removeCallbacksAndMessages(null);
            mHandler.postDelayed(() -> saveGain(ctx), 100);
            return true;
        });

        // Places the slider at the stored gain when the screen opens.
        final float currentGain = AudioSettings.audioGainDb(ctx);
        moveGainSlider(ctx, slider, currentGain);
    }

    private void moveGainSlider(Context ctx, SeekBarPreference slider, float currentGain) {
        mGainDb = currentGain;
        // Inverse of the change listener's mapping, rounded down: -2.5 dB gives floor(37.5) = 37,
        // which reads back as -3 dB, while mGainDb keeps -2.5 until the slider moves.
        slider.setValue((int) Math.floor((currentGain + shift) * steps / total));
        updateGainText(ctx, slider);
    }

    /**
     * Writes mGainDb under the gain key with apply(), which commits in the background.
     */
    private void saveGain(@NonNull Context ctx) {
        PreferenceManager.getDefaultSharedPreferences(ctx)
                .edit()
                .putFloat(ctx.getString(R.string.input_gain_db_key), mGainDb)
                .apply();
    }

    /**
     * All three switches must exist. A switch becomes visible only when AudioEffect.queryEffects
     * reports an effect of its type, and its summary then names that effect and its implementor.
     * No switch is hidden here, so an unreported effect keeps the visibility set in the layout.
     */
    private void initAudioEffects() {
        final SwitchPreference effectAEC = findPreference(getString(R.string.audio_fx_aec_key));
        final SwitchPreference effectAGC = findPreference(getString(R.string.audio_fx_agc_key));
        final SwitchPreference effectNS = findPreference(getString(R.string.audio_fx_ns_key));

        if (effectAEC == null || effectAGC == null || effectNS == null) {
            return;
        }

        final HashMap<UUID, SwitchPreference> prefByUuid = new HashMap<>();
        prefByUuid.put(AudioEffect.EFFECT_TYPE_AEC, effectAEC);
        prefByUuid.put(AudioEffect.EFFECT_TYPE_AGC, effectAGC);
        prefByUuid.put(AudioEffect.EFFECT_TYPE_NS, effectNS);

        // If several effects share a type, the last one listed sets the summary.
        for (AudioEffect.Descriptor desc : AudioEffect.queryEffects()) {
            SwitchPreference switchPreference = prefByUuid.get(desc.type);
            if (switchPreference != null) {
                switchPreference.setVisible(true);
                switchPreference.setSummary(getString(R.string.audio_effect_summary, desc.name, desc.implementor));
            }
        }

    }

    private void updateGainText(Context ctx, SeekBarPreference slider) {
        final String text;
        // Exactly zero uses the string resource; any other value goes through gainFmt, e.g. 3.0
        // gives "+3.0 dB".
        if (0 == Float.compare(0, mGainDb)) {
            text = ctx.getString(R.string.input_gain_value, mGainDb);
        } else {
            text = gainFmt.format(mGainDb);
        }
        slider.setSummary(text);
    }

    /**
     * Skips the base class's summary refresh for the audio source and Bluetooth source keys; every
     * other key passes through.
     */
    @Override
    protected void updateSummary(String key) {
        if (!getString(R.string.audio_src_key).equals(key) &&
                !getString(R.string.bluetooth_src_key).equals(key)) {
            super.updateSummary(key);
        }
    }

    /**
     * Shows exactly one of the two source lists, chosen by the Bluetooth setting, and changes
     * nothing if either list is missing. Runs on open and whenever the Bluetooth setting changes.
     */
    private void updateBluetooth(Context ctx) {
        boolean useBluetooth = AudioSettings.useBluetooth(ctx);
        ListPreference audioSrc = findPreference(ctx.getString(R.string.audio_src_key));
        ListPreference bluetoothSrc = findPreference(ctx.getString(R.string.bluetooth_src_key));
        if (audioSrc != null && bluetoothSrc != null) {
            if (useBluetooth) {
                audioSrc.setVisible(false);
                bluetoothSrc.setVisible(true);
            } else {
                audioSrc.setVisible(true);
                bluetoothSrc.setVisible(false);
            }
        }
    }

    @Override
    protected int getTitleRes() {
        return R.string.pref_activity_header_audio;
    }

    /**
     * The base handling runs first; a Bluetooth change then swaps the visible source list.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        super.onSharedPreferenceChanged(sharedPreferences, key);

        final Context ctx = getCtx();
        if (ctx == null) {
            return;
        }

        if (ctx.getString(R.string.bluetooth_key).equals(key)) {
            updateBluetooth(ctx);
        } else if (ctx.getString(R.string.radio_mode_key).equals(key)) {
            // Changing the radio mode also turns on the foreground-service setting and clears the
            // USB camera setting in one edit, then shows the restart notice.
            PreferenceManager.getDefaultSharedPreferences(ctx)
                    .edit()
                    .putBoolean(ctx.getString(R.string.foreground_service_key), true)
                    .remove(ctx.getString(R.string.usb_camera_key))
                    .apply();
            showRestartDialog(R.string.radio_mode_restart_info);
        }
    }
}
