/*
 * Mixes two simultaneous captures into one 16-bit PCM stream: the input source in mAudioRecord and
 * a playback capture in mInternalRecord. The inherited startRecording flow calls the overridden
 * createAudioRecord and startRecording, so both records are built and started together, while
 * effects, device and routing apply only to mAudioRecord. Each read pulls one buffer from each
 * record, scales each track and optionally silences it using the settings from setMix, then sums
 * and clips the samples. release frees the second record before the base cleanup.
 */
package com.dorsara.libstream;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.UUID;

class AudioListenerMix extends AudioListenerAudioRecord
{
    /**
     * Second record, built with the playback capture configuration, while the first is built
     * without it.
     */
    private AudioRecord mInternalRecord;
    /**
     * Byte size the scratch arrays were last sized for; its initial 0 forces allocation on the
     * first read.
     */
    private int mAudioInputLengthInBytes;
    private byte[] mAudioBufferInt;
    private byte[] mAudioBufferMic;
    private short[] mSamplesInt;
    private short[] mSamplesMic;
    private short[] mSamplesRes;
    /**
     * Track settings written by setMix; a gain of 1.0 leaves samples unchanged.
     */
    private boolean mSilenceInt;
    private float mGainInt = 1.0f;
    private boolean mSilenceMic;
    private float mGainMic = 1.0f;

    AudioListenerMix(StreamBuffer streamBuffer,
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
        super(streamBuffer, audioSource, preferredDevice, audioPlaybackCaptureConfiguration, audioEncoder, gain, audioEffects,
                preferredMicrophoneDirection, listener, audioCallback, audioManager);
    }

    @Override
    protected void createAudioRecord(final int sampleRate, final int channels, final int sampleFormat, final int bufferSize) throws Exception
    {
        // A null configuration forces the plain audio source, so this record captures the input
        // rather than playback.
        mAudioRecord = createAudioRecord(mAudioSource, sampleRate, channels, sampleFormat, bufferSize, null);
        if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            throw new Exception();
        }
        mInternalRecord = createAudioRecord(mAudioSource, sampleRate, channels, sampleFormat, bufferSize, mAudioPlaybackCaptureConfiguration);
        if (mInternalRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            throw new Exception();
        }
    }

    @Override
    protected int read(final byte[] bytes)
    {
        final int desiredLength = bytes.length;
        // Scratch arrays are reallocated only when the requested size changes; e.g. a 4096-byte
        // request gives 2048 shorts per track.
        if (mAudioInputLengthInBytes != desiredLength) {
            mAudioBufferMic = new byte[desiredLength];
            mAudioBufferInt = new byte[desiredLength];
            mSamplesMic = new short[desiredLength/2];
            mSamplesInt = new short[desiredLength/2];
            mSamplesRes = new short[desiredLength/2];
            mAudioInputLengthInBytes = desiredLength;
        }
        // The two reads run one after the other, each waiting on its own record.
        final int micLength = mAudioRecord.read(mAudioBufferMic, 0, desiredLength);
        final int intLength = mInternalRecord.read(mAudioBufferInt, 0, desiredLength);
        // An error code of either record is passed on; else only what both records gave is mixed.
        final int length = Math.min(micLength, intLength);
        if (length < 0) {
            return length;
        }
        // The bytes are viewed in native order as 16-bit samples, so the sample format is taken to
        // be 16-bit PCM.
        ByteBuffer.wrap(mAudioBufferMic).order(ByteOrder.nativeOrder()).asShortBuffer().get(mSamplesMic);
        ByteBuffer.wrap(mAudioBufferInt).order(ByteOrder.nativeOrder()).asShortBuffer().get(mSamplesInt);

        // Apply gain for each track
        applyGain(mSamplesMic, mGainMic);
        applyGain(mSamplesInt, mGainInt);

        // Only the first length/2 samples are summed. The sum is kept in an int, so 30000 + 10000
        // = 40000 is clipped to 32767 instead of wrapping to a negative value.
        for (int i = 0; i < length / 2; i++) {
            // Add samples
            int value = 0;
            if (!mSilenceMic) {
                value += mSamplesMic[i];
            }
            if (!mSilenceInt) {
                value += mSamplesInt[i];
            }

            // Clip to the 16-bit range
            if (value < Short.MIN_VALUE) {
                mSamplesRes[i] = Short.MIN_VALUE;
            } else if (value > Short.MAX_VALUE) {
                mSamplesRes[i] = Short.MAX_VALUE;
            } else {
                mSamplesRes[i] = (short)value;
            }
        }
        ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder()).asShortBuffer().put(mSamplesRes);
        return length;
    }

    @Override
    protected void startRecording()
    {
        super.startRecording();
        // The inherited startRecording calls this once, starting both records.
        mInternalRecord.startRecording();
    }

    @Override
    protected void release()
    {
        if (mInternalRecord != null) {
            mInternalRecord.release();
            mInternalRecord = null;
        }
        super.release();
    }

    @Override
    protected void applyGain(final short[] samples, final float gain) {
        // Gains between 0.99 and 1.01 count as unity and skip a scaling pass; e.g. 1.005 leaves
        // samples unchanged.
        if ((gain < 0.99) || (gain > 1.01)) {
            super.applyGain(samples, gain);
        }
    }

    @Override
    void setMix(final boolean silenceInt, final float gainInt, final boolean silenceMic, final float gainMic) {
        mSilenceMic = silenceMic;
        mGainMic = gainMic;
        mSilenceInt = silenceInt;
        mGainInt = gainInt;
    }
}
