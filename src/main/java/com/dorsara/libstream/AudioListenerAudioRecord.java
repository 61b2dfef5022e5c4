/*
 * Captures audio from an Android AudioRecord and supplies it through read to the AudioListener
 * base. startRecording builds the record, attaches the requested platform effects to its session,
 * applies the preferred input device and microphone direction, registers change listeners on API
 * 24 and later, and then starts capture. Effects and routing calls need a live record, so that
 * order is required. The four effect maps share UUID keys: requested on/off flags, log names,
 * descriptors the device reports, and created instances. release frees the effects before the
 * record, then drops the recording callback.
 */
package com.dorsara.libstream;

import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.AudioRecordingConfiguration;
import android.media.AudioRouting;
import android.media.MicrophoneInfo;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.Handler;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

class AudioListenerAudioRecord extends AudioListener
{
    protected AudioRecord mAudioRecord;
    /**
     * Requested effects by type UUID, each mapped to whether it should be on at start; these keys
     * also bound which types setAudioEffect will touch.
     */
    private final Map<UUID,Boolean> mAudioEffectsVOIP = new HashMap<>();
    /**
     * Log names for the three types newAudioEffect can create; any other UUID logs as null.
     */
    private final Map<UUID,String> mAudioEffectsNames = new HashMap<>();
    /**
     * Descriptors from AudioEffect.queryEffects, kept only for requested types; a type absent here
     * is treated as unsupported and never created.
     */
    private final Map<UUID, AudioEffect.Descriptor> mAudioEffectDescriptors = new HashMap<>();
    /**
     * Effect instances created on the current record's session, released together with it.
     */
    private final Map<UUID, AudioEffect> mAudioEffects = new HashMap<>();
    protected final int mAudioSource;
    private final AudioManager mAudioManager;
    private AudioManager.AudioRecordingCallback mAudioRecordingCallback;
    /**
     * The value -1 means startRecording applies no direction.
     */
    private final int mPreferredMicrophoneDirection;
    private AudioDeviceInfo mPreferredDevice;
    /**
     * When non-null on API 29 and later, capture comes from app playback instead of audioSource.
     */
    protected final AudioPlaybackCaptureConfiguration mAudioPlaybackCaptureConfiguration;

    AudioListenerAudioRecord(
            final StreamBuffer streamBuffer,
            final int audioSource,
            final AudioDeviceInfo preferredDevice,
            final AudioPlaybackCaptureConfiguration audioPlaybackCaptureConfiguration,
            final AudioEncoder audioEncoder,
            final float gain,
            final Map<UUID, Boolean> audioEffects,
            final int preferredMicrophoneDirection,
            final Streamer.Listener listener,
            final Streamer.AudioCallback audioCallback,
            final AudioManager audioManager)
    {
        super(streamBuffer, audioEncoder, listener, audioCallback);
        mAudioSource = audioSource;
        mAudioPlaybackCaptureConfiguration = audioPlaybackCaptureConfiguration;
        mGain = gain;
        // Entries are copied into this listener's own map, so later changes to the caller's map
        // have no effect here.
        mAudioEffectsVOIP.putAll(audioEffects);
        mAudioEffectsNames.put(AudioEffect.EFFECT_TYPE_AEC, "Acoustic Echo Canceler");
        mAudioEffectsNames.put(AudioEffect.EFFECT_TYPE_AGC, "Automatic Gain Control");
        mAudioEffectsNames.put(AudioEffect.EFFECT_TYPE_NS, "Noise Suppressor");
        mPreferredDevice = preferredDevice;
        mPreferredMicrophoneDirection = preferredMicrophoneDirection;
        mAudioManager = audioManager;
    }

    /**
     * Effects need the session id of a created record, and the device and direction setters return
     * false without one. Listeners are attached before capture starts so early changes are
     * reported. A failed createAudioRecord throws before anything starts.
     */
    void startRecording(final int sampleRate, final int channels, final int sampleFormat, final int bufferSize) throws Exception
    {
        createAudioRecord(sampleRate, channels, sampleFormat, bufferSize);
        setPreProcessing();
        if (mPreferredDevice != null) {
            setPreferredDevice(mPreferredDevice);
        }
        if (mPreferredMicrophoneDirection != -1) {
            setPreferredMicrophoneDirection(mPreferredMicrophoneDirection);
        }
        // AudioRecordingCallback and the routing listener on AudioRecord are only available from
        // API 24.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            registerAudioRecordingCallback();
            addOnRoutingChangeListener();
        }
        startRecording();
    }

    /**
     * Throws a bare Exception when the platform could not initialise the record, for example for
     * an unsupported rate or channel mask; the record is still assigned, so release can free it.
     */
    protected void createAudioRecord(final int sampleRate, final int channels, final int sampleFormat, final int bufferSize) throws Exception
    {
        mAudioRecord = createAudioRecord(mAudioSource, sampleRate, channels, sampleFormat, bufferSize, mAudioPlaybackCaptureConfiguration);
        if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            throw new Exception();
        }
    }

    protected AudioRecord createAudioRecord(
            final int audioSource,
            final int audioSampleRate,
            final int audioChannels,
            final int audioFormat,
            final int bufferSize,
            final AudioPlaybackCaptureConfiguration audioPlaybackCaptureConfiguration)
    {
        // Before API 29 the builder path and playback capture are not used, so the capture
        // configuration is ignored and the legacy constructor gets four times the buffer size,
        // e.g. 4096 bytes for a bufferSize of 1024.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return new AudioRecord(audioSource, audioSampleRate, audioChannels, audioFormat, bufferSize * 4);
        }
        final AudioRecord.Builder audioRecordBuilder = new AudioRecord.Builder();
        // Playback capture and a plain source are exclusive on the builder, so audioSource is used
        // only without a capture configuration.
        if (audioPlaybackCaptureConfiguration != null) {
            audioRecordBuilder.setAudioPlaybackCaptureConfig(audioPlaybackCaptureConfiguration);
        } else {
            audioRecordBuilder.setAudioSource(audioSource);
        }
        final AudioFormat format = new AudioFormat.Builder()
                .setSampleRate(audioSampleRate)
                .setChannelMask(audioChannels)
                .setEncoding(audioFormat)
                .build();
        audioRecordBuilder.setAudioFormat(format);
        // Unlike the legacy path, the builder gets bufferSize unscaled.
        audioRecordBuilder.setBufferSizeInBytes(bufferSize);
        return audioRecordBuilder.build();
    }

    protected void startRecording()
    {
        mAudioRecord.startRecording();
    }

    /**
     * Two passes: first keep the descriptors of requested types the device offers, then create
     * only the types flagged true. A requested type with no descriptor gets null from
     * newAudioEffect and is logged as not available.
     */
    private void setPreProcessing()
    {
        final Set<UUID> keys = mAudioEffectsVOIP.keySet();
        final AudioEffect.Descriptor[] descriptors = AudioEffect.queryEffects();
        for (final AudioEffect.Descriptor descriptor:descriptors) {
            if (keys.contains(descriptor.type)) {
                mAudioEffectDescriptors.put(descriptor.type, descriptor);
            }
        }
        for (final UUID uuid:keys) {
            if (mAudioEffectsVOIP.get(uuid)) {
                addAudioEffect(uuid);
            }
        }
    }

    /**
     * Creates the effect on the record's session and turns it on if the platform left it off. It
     * keeps the effect for later toggling and release. The log shows the state before and after.
     */
    private void addAudioEffect(final UUID uuid)
    {
        final AudioEffect effect = newAudioEffect(uuid);
        final String name = mAudioEffectsNames.get(uuid);
        if (effect != null) {
            Logd(name + " available");
            final boolean enabled = effect.getEnabled();
            boolean enable = true;
            if (!enabled) {
                effect.setEnabled(enable);
            }
            Logd(name+": was "+(enabled ? "enabled" : "disabled")+", enable: "+enable+", is now: "+(effect.getEnabled() ? "enabled" : "disabled"));
            // Store the instance that was enabled; a fresh one from newAudioEffect was stored before.
            mAudioEffects.put(uuid, effect);
        } else {
            Logd(name + " not available");
        }
    }

    /**
     * Returns null when the device reported no such type or the UUID is none of AEC, AGC and NS;
     * the platform create factories can also return null when creation fails.
     */
    private AudioEffect newAudioEffect(final UUID uuid)
    {
        // The session id binds the effect to this record's input stream.
        final int audioSessionId = mAudioRecord.getAudioSessionId();
        if (mAudioEffectDescriptors.containsKey(uuid)) {
            if (AudioEffect.EFFECT_TYPE_AEC.equals(uuid)) {
                return AcousticEchoCanceler.create(audioSessionId);
            } else if (AudioEffect.EFFECT_TYPE_AGC.equals(uuid)) {
                return AutomaticGainControl.create(audioSessionId);
            } else if (AudioEffect.EFFECT_TYPE_NS.equals(uuid)) {
                return NoiseSuppressor.create(audioSessionId);
            }
        }
        return null;
    }

    @Override
    protected int read(final byte[] bytes)
    {
        // Reads up to bytes.length bytes; a negative return is an AudioRecord error code passed up
        // unchanged.
        return mAudioRecord.read(bytes, 0, bytes.length);
    }

    @Override
    protected void release()
    {
        // The effects hold native resources of the record's session, so they go with the record.
        for (final AudioEffect effect : mAudioEffects.values()) {
            effect.release();
        }
        mAudioEffects.clear();
        // The null check lets release run after a failed start or a second time.
        if (mAudioRecord != null) {
            mAudioRecord.release();
            mAudioRecord = null;
        }
        // The callback only exists if registerAudioRecordingCallback ran, which requires API 24.
        if ((mAudioManager != null) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)) {
            if (mAudioRecordingCallback != null) {
                mAudioManager.unregisterAudioRecordingCallback(mAudioRecordingCallback);
                mAudioRecordingCallback = null;
            }
        }
        // Base cleanup runs last, after every platform object of this class is freed.
        super.release();
    }

    /**
     * Filters platform-wide recording changes to this record's session and forwards each match to
     * the state listener on that listener's own handler; with no listener or handler the change is
     * dropped.
     */
    private void registerAudioRecordingCallback() {
        mAudioRecordingCallback = new AudioManager.AudioRecordingCallback() {
            @Override
            public void onRecordingConfigChanged(List<AudioRecordingConfiguration> configs) {
                // Callbacks can still arrive after release has nulled the record.
                if (mAudioRecord == null) {
                    return;
                }
                for (final AudioRecordingConfiguration config:configs) {
                    if (config.getClientAudioSessionId() == mAudioRecord.getAudioSessionId()) {
                        if (mAudioRecordingStateListener == null) {
                            return;
                        }
                        final Handler handler = mAudioRecordingStateListener.getHandler();
                        if (handler == null) {
                            return;
                        }
                        handler.post(() -> {
                            // Checked again on the handler thread, since the listener can be
                            // cleared between post and run.
                            if (mAudioRecordingStateListener != null) {
                                mAudioRecordingStateListener.onAudioRecordingConfigurationChanged(config);
                            }
                        });
                    }
                }
            }
        };
        // A null handler makes the platform deliver callbacks on the main looper.
        mAudioManager.registerAudioRecordingCallback(mAudioRecordingCallback, null);
    }

    /**
     * Uses the same handler hand-off as the recording callback, here for input route changes of
     * this record.
     */
    private void addOnRoutingChangeListener() {
        mAudioRecord.addOnRoutingChangedListener((AudioRouting.OnRoutingChangedListener) router -> {
            if (mAudioRecordingStateListener == null) {
                return;
            }
            final Handler handler = mAudioRecordingStateListener.getHandler();
            if (handler == null) {
                return;
            }
            handler.post(() -> {
                if (mAudioRecordingStateListener != null) {
                    mAudioRecordingStateListener.onRoutingChanged(router);
                }
            });
        }, null);
    }

    @Override
    AudioDeviceInfo getPreferredDevice()
    {
        // The preferred-device API needs API 23; before that, or without a record, no device is
        // reported.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return null;
        } else if (mAudioRecord != null) {
            return mAudioRecord.getPreferredDevice();
        } else {
            return null;
        }
    }

    @Override
    boolean setPreferredDevice(final AudioDeviceInfo deviceInfo)
    {
        // Returns false when nothing was applied; startRecording calls this only after the record
        // exists.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        } else if (mAudioRecord != null) {
            return mAudioRecord.setPreferredDevice(deviceInfo);
        } else {
            return false;
        }
    }

    @Override
    boolean setPreferredMicrophoneDirection(final int direction)
    {
        // Microphone direction and field dimension need API 29; false means the setting was not
        // applied.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return false;
        } else if (mAudioRecord != null) {
            return mAudioRecord.setPreferredMicrophoneDirection(direction);
        } else {
            return false;
        }
    }

    @Override
    boolean setPreferredMicrophoneFieldDimension(final float zoom)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return false;
        } else if (mAudioRecord != null) {
            // The zoom value is passed through unchanged; any range check is left to the platform.
            return mAudioRecord.setPreferredMicrophoneFieldDimension(zoom);
        } else {
            return false;
        }
    }

    @Override
    AudioRecordingConfiguration getActiveRecordingConfiguration()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return null;
        } else if (mAudioRecord != null) {
            return mAudioRecord.getActiveRecordingConfiguration();
        } else {
            return null;
        }
    }

    @Override
    List<MicrophoneInfo> getActiveMicrophones()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return null;
        } else if (mAudioRecord != null) {
            // An IOException from the platform is reported as null, the same as an unsupported API
            // level.
            try {
                return mAudioRecord.getActiveMicrophones();
            } catch (IOException e) {
                return null;
            }
        } else {
            return null;
        }
    }

    @Override
    void setAudioEffect(final UUID uuid, final boolean enable)
    {
        // Only types requested at construction can be toggled, and only while a record exists. An
        // effect not created yet is created when enabling; disabling an absent effect does
        // nothing.
        if ((mAudioRecord != null) && mAudioEffectsVOIP.containsKey(uuid)) {
            final AudioEffect effect = mAudioEffects.get(uuid);
            if (effect != null) {
                if (enable != effect.getEnabled()) {
                    effect.setEnabled(enable);
                }
            } else {
                if (enable) {
                    addAudioEffect(uuid);
                }
            }
        }
    }
}
