package com.dorsara.libstream;

import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioRecordingConfiguration;
import android.media.MicrophoneInfo;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Audio capture: a thread reads 16-bit PCM through read(), applies gain and silence, hands the
 * samples to the AudioCallback (level meter) and to the AudioEncoder, whose AAC output goes into
 * the StreamBuffer. Subclasses say where the PCM comes from.
 */
abstract class AudioListener
{
    private static final String TAG = "AudioListener";

    protected final StreamBuffer mStreamBuffer;
    protected final AudioEncoder mAudioEncoder;
    protected final Streamer.Listener mListener;
    protected final Streamer.AudioCallback mAudioCallback;
    protected float mGain = 1.0f;
    protected volatile boolean mSilence;
    Streamer.AudioRecordingStateListener mAudioRecordingStateListener;

    private Thread mThread;
    private volatile boolean mStopping;
    private short[] mSamples;

    AudioListener(StreamBuffer streamBuffer, AudioEncoder audioEncoder, Streamer.Listener listener,
                  Streamer.AudioCallback audioCallback)
    {
        mStreamBuffer = streamBuffer;
        mAudioEncoder = audioEncoder;
        mListener = listener;
        mAudioCallback = audioCallback;
    }

    /**
     * Reads PCM into bytes.
     * @return bytes read, 0 when nothing came, or a negative error
     */
    protected abstract int read(byte[] bytes) throws InterruptedException;

    /**
     * Starts the capture thread; the source must be open. bufferSize is the number of bytes read
     * at once.
     */
    void start(final int sampleRate, final int channelCount, final int bufferSize)
    {
        if (mThread != null) {
            return;
        }
        mThread = new Thread("AudioListener") {
            @Override
            public void run() {
                capture(sampleRate, channelCount, bufferSize);
            }
        };
        mThread.start();
    }

    private void capture(int sampleRate, int channelCount, int bufferSize)
    {
        final byte[] buffer = new byte[bufferSize];
        final int bytesPerFrame = 2 * channelCount;
        long startTimeUs = -1;
        long frames = 0;
        Streamer.CaptureState state = Streamer.CaptureState.STOPPED;
        try {
            mAudioEncoder.start();
            setCaptureState(Streamer.CaptureState.STARTED);
            while (!Thread.currentThread().isInterrupted()) {
                final int length = read(buffer);
                if (mStopping) {
                    break;
                }
                if (length < 0) {
                    Log.e(TAG, "read failed: " + length);
                    state = Streamer.CaptureState.FAILED;
                    break;
                }
                if (length == 0) {
                    continue;
                }
                if (startTimeUs < 0) {
                    // The first chunk was captured over its own duration before read returned.
                    startTimeUs = System.nanoTime() / 1000 - (length / bytesPerFrame) * 1000000L / sampleRate;
                }
                if (mSilence) {
                    Arrays.fill(buffer, 0, length, (byte) 0);
                } else if (mGain != 1.0f) {
                    gain(buffer, length);
                }
                if (mAudioCallback != null) {
                    mAudioCallback.onAudioDelivered(AudioFormat.ENCODING_PCM_16BIT, buffer, 0, length, channelCount, sampleRate);
                }
                final long ptsUs = startTimeUs + frames * 1000000L / sampleRate;
                frames += length / bytesPerFrame;
                if (!mAudioEncoder.encode(buffer, length, ptsUs, mStreamBuffer)) {
                    state = Streamer.CaptureState.ENCODER_FAIL;
                    break;
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            state = Streamer.CaptureState.ENCODER_FAIL;
        }
        // A stop that was asked for ends in STOPPED, whatever the released source made read do.
        setCaptureState(mStopping ? Streamer.CaptureState.STOPPED : state);
    }

    private void gain(byte[] buffer, int length)
    {
        final int count = length / 2;
        if (mSamples == null || mSamples.length < count) {
            mSamples = new short[count];
        }
        final ByteBuffer bytes = ByteBuffer.wrap(buffer, 0, count * 2).order(ByteOrder.nativeOrder());
        bytes.asShortBuffer().get(mSamples, 0, count);
        applyGain(mSamples, mGain);
        bytes.asShortBuffer().put(mSamples, 0, count);
    }

    /**
     * Multiplies the samples by gain, clipping to the 16-bit range.
     */
    protected void applyGain(short[] samples, float gain)
    {
        for (int i = 0; i < samples.length; i++) {
            final int value = Math.round(samples[i] * gain);
            samples[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, value));
        }
    }

    private void setCaptureState(final Streamer.CaptureState state)
    {
        Logd("capture state " + state);
        Streamer.post(mListener, () -> mListener.onAudioCaptureStateChanged(state));
    }

    void setGain(float gain)
    {
        mGain = gain;
    }

    void setSilence(boolean silence)
    {
        mSilence = silence;
    }

    /**
     * Stops the capture thread and releases the source (which also ends a read that blocks). The
     * encoder is the streamer's to stop.
     */
    void stop()
    {
        mStopping = true;
        if (mThread != null) {
            mThread.interrupt();
        }
        release();
    }

    protected void release()
    {
        if (mThread != null) {
            try {
                mThread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            mThread = null;
        }
    }

    AudioDeviceInfo getPreferredDevice()
    {
        return null;
    }

    boolean setPreferredDevice(AudioDeviceInfo deviceInfo)
    {
        return false;
    }

    boolean setPreferredMicrophoneDirection(int direction)
    {
        return false;
    }

    boolean setPreferredMicrophoneFieldDimension(float zoom)
    {
        return false;
    }

    AudioRecordingConfiguration getActiveRecordingConfiguration()
    {
        return null;
    }

    List<MicrophoneInfo> getActiveMicrophones()
    {
        return null;
    }

    /**
     * Sources without platform effects ignore the request.
     */
    void setAudioEffect(UUID uuid, boolean enable)
    {
        Logd("no audio effects on this source");
    }

    /**
     * Only the mixing source has two tracks to set.
     */
    void setMix(boolean silenceInt, float gainInt, boolean silenceMic, float gainMic)
    {
        Logd("no mix on this source");
    }

    void Logd(String message)
    {
        Log.d(TAG, message);
    }
}
