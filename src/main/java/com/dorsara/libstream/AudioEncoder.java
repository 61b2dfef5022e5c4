/*
 * Wraps one MediaCodec AAC encoder whose lifecycle is construct, start, repeated encode calls,
 * stop, and finally release. encode copies PCM into as many input buffers as it needs, stamping
 * each with a time derived from its byte offset. It then drains every ready output without
 * waiting. drain passes an output format change to the StreamBuffer as soon as it sees it, so the
 * AudioFormatParams are set before the frames that follow. encode and drain share mInfo, so calls
 * must not overlap.
 */
package com.dorsara.libstream;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import java.nio.ByteBuffer;

/**
 * AAC encoder fed synchronously from the audio capture thread: PCM goes in through encode, and
 * every AAC frame that comes out is put into the StreamBuffer as an AUDIO item. The output format
 * gives the StreamBuffer its AudioFormatParams (the AudioSpecificConfig from csd-0).
 */
public class AudioEncoder {
    private static final String TAG = "AudioEncoder";
    /**
     * Each dequeueInputBuffer call waits up to 100 ms.
     */
    private static final long INPUT_TIMEOUT_US = 100000;
    // About a second of waiting for an input buffer before the encoder counts as stuck.
    private static final int MAX_INPUT_TRIES = 10;

    private final AudioConfig mConfig;
    private final MediaFormat mFormat;
    private final int mSampleRate;
    /**
     * 2 bytes per 16-bit sample times the channel count, so 4 for stereo; this turns byte offsets
     * into sample frames.
     */
    private final int mBytesPerFrame;
    private final MediaCodec.BufferInfo mInfo = new MediaCodec.BufferInfo();
    /**
     * Null when creation failed, and null again after release.
     */
    private MediaCodec mEncoder;

    AudioEncoder(AudioConfig config) {
        mConfig = config;
        mSampleRate = config.sampleRate;
        mBytesPerFrame = 2 * config.channelCount;
        mFormat = MediaFormat.createAudioFormat(config.type, config.sampleRate, config.channelCount);
        mFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        mFormat.setInteger(MediaFormat.KEY_BIT_RATE, config.bitRate);
        // A creation failure is logged rather than thrown, which leaves the object without a
        // codec.
        try {
            mEncoder = MediaCodec.createEncoderByType(config.type);
        } catch (Exception e) {
            Log.e(TAG, "can't create encoder for " + config.type + ": " + e);
        }
    }

    /**
     * @return the codec, or null when it could not be created
     */
    public MediaCodec getEncoder() {
        return mEncoder;
    }

    AudioConfig getConfig() {
        return mConfig;
    }

    public MediaFormat getFormat() {
        return mFormat;
    }

    void start() {
        // The format is configured afresh on every start, which works because stop returns the
        // codec to the unconfigured state.
        mEncoder.configure(mFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mEncoder.start();
    }

    /**
     * Back to the unconfigured state, so start may run again.
     */
    void stop() {
        try {
            // Stopping a codec that is not running throws IllegalStateException. The exception is
            // logged so shutdown can continue.
            mEncoder.stop();
        } catch (IllegalStateException e) {
            Log.w(TAG, "stop: " + e);
        }
    }

    /**
     * Queues length bytes of 16-bit PCM whose first sample was captured at ptsUs, then moves
     * whatever the encoder has finished into streamBuffer.
     * @return false when the encoder gives no input buffer
     */
    boolean encode(byte[] pcm, int length, long ptsUs, StreamBuffer streamBuffer) {
        int offset = 0;
        int tries = 0;
        while (offset < length) {
            final int index = mEncoder.dequeueInputBuffer(INPUT_TIMEOUT_US);
            if (index < 0) {
                // While waiting for an input slot, finished output is drained so the encoder can
                // free buffers.
                drain(streamBuffer);
                // tries counts failed waits across the whole call, not only consecutive ones. Ten
                // failures end the call, leaving whatever was already queued in the codec.
                if (++tries >= MAX_INPUT_TRIES) {
                    Log.e(TAG, "no input buffer");
                    return false;
                }
                continue;
            }
            final ByteBuffer input = mEncoder.getInputBuffer(index);
            input.clear();
            // A chunk larger than one input buffer is split across several buffers.
            final int size = Math.min(input.remaining(), length - offset);
            input.put(pcm, offset, size);
            // The byte offset becomes sample frames and then microseconds: 8192 bytes of stereo is
            // 2048 frames, and 2048·1000000/44100 = 46439 µs after ptsUs.
            final long pts = ptsUs + (offset / mBytesPerFrame) * 1000000L / mSampleRate;
            mEncoder.queueInputBuffer(index, 0, size, pts, 0);
            offset += size;
        }
        drain(streamBuffer);
        return true;
    }

    private void drain(StreamBuffer streamBuffer) {
        while (true) {
            // A timeout of 0 returns at once, so drain only collects output that is already done.
            final int index = mEncoder.dequeueOutputBuffer(mInfo, 0);
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                setFormatParams(mEncoder.getOutputFormat(), streamBuffer);
            } else if (index >= 0) {
                // The AudioSpecificConfig also comes as a config buffer; the format already has it.
                if ((mInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && mInfo.size > 0) {
                    final ByteBuffer output = mEncoder.getOutputBuffer(index);
                    final byte[] data = new byte[mInfo.size];
                    output.position(mInfo.offset);
                    output.get(data);
                    // Each frame gets a fresh array, so the item owns its data after the codec
                    // buffer is handed back.
                    streamBuffer.putItem(new BufferItem(BufferItem.FrameType.AUDIO, mInfo.presentationTimeUs, data, true));
                }
                // Every dequeued buffer is released, config buffers included, so the codec does
                // not run out of output buffers.
                mEncoder.releaseOutputBuffer(index, false);
            } else if (index != MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                return;
            }
        }
    }

    /**
     * Needs at least the first two bytes of csd-0, which hold the three fields read below.
     */
    private static void setFormatParams(MediaFormat format, StreamBuffer streamBuffer) {
        final ByteBuffer csd = format.getByteBuffer("csd-0");
        if (csd == null || csd.remaining() < 2) {
            Log.e(TAG, "output format without AudioSpecificConfig: " + format);
            return;
        }
        final StreamBuffer.AudioFormatParams params = new StreamBuffer.AudioFormatParams();
        params.configBuf = new byte[csd.remaining()];
        // duplicate leaves the position of the format's own buffer unchanged.
        csd.duplicate().get(params.configBuf);
        // AudioSpecificConfig: audioObjectType(5) samplingFrequencyIndex(4) channelConfiguration(4)
        final int b0 = params.configBuf[0] & 0xFF;
        final int b1 = params.configBuf[1] & 0xFF;
        // For example, bytes 0x12 0x10 give object type 2, frequency index 4 and channel
        // configuration 2.
        params.aacObjectType = b0 >> 3;
        params.samplingFrequencyIndex = ((b0 & 0x07) << 1) | (b1 >> 7);
        params.channelCount = (b1 >> 3) & 0x0F;
        // The sample rate comes from the format, not from the frequency index.
        params.sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        streamBuffer.setAudioFormatParams(params);
    }

    public void release() {
        // Set to null after release, so a second call does nothing.
        if (mEncoder != null) {
            mEncoder.release();
            mEncoder = null;
        }
    }
}
