/*
 * Wraps one MediaCodec encoder that runs in asynchronous mode and is fed through an input Surface.
 * The constructor builds the MediaFormat from a VideoConfig and creates the codec, leaving it null
 * on failure. Callers then use setCallback, configure and start, and later stop and release, in
 * that order; bitrate and key-frame requests are allowed while it runs. Output arrives on the
 * handler given to setCallback. Frames become BufferItems in a StreamBuffer, and each format
 * change is parsed into the buffer's parameter sets, which the SeiGenerator rewrites when there is
 * one.
 */
package com.dorsara.libstream;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.nio.ByteBuffer;

/**
 * AVC or HEVC encoder with a Surface input. Its output callback (setCallback, before configure)
 * puts every frame into a StreamBuffer as a VIDEO item, Annex B as the codec gives it, and turns
 * the output format into the StreamBuffer's VideoFormatParams (SPS, PPS, VPS as bare NAL units).
 * When the VideoConfig asks for SEI time info, it owns the SeiGenerator: the SPS (AVC) or VPS
 * (HEVC) is rewritten with timing info, and each frame carries a timecode SEI.
 */
public class VideoEncoder {
    private static final String TAG = "VideoEncoder";

    private final VideoConfig mConfig;
    private final MediaFormat mFormat;
    private final SeiGenerator mSeiGenerator;
    private MediaCodec mEncoder;

    VideoEncoder(VideoConfig config) {
        mConfig = config;
        mFormat = MediaFormat.createVideoFormat(config.type, config.videoSize.width, config.videoSize.height);
        // Surface color format, because frames are drawn into an input Surface rather than queued
        // as byte buffers.
        mFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        mFormat.setInteger(MediaFormat.KEY_BIT_RATE, config.bitRate);
        mFormat.setFloat(MediaFormat.KEY_FRAME_RATE, config.fps);
        mFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, config.keyFrameInterval);
        // A negative mode, the default -1, leaves the bitrate mode to the codec.
        if (config.bitRateMode >= 0) {
            mFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, config.bitRateMode);
        }
        if (config.profileLevel != null) {
            mFormat.setInteger(MediaFormat.KEY_PROFILE, config.profileLevel.profile);
            mFormat.setInteger(MediaFormat.KEY_LEVEL, config.profileLevel.level);
        }
        mSeiGenerator = (config.seiData == VideoConfig.SeiDataType.TIME_INFO) ? new SeiGenerator(config) : null;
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

    /**
     * The format configure uses; changes made before configure apply.
     */
    public MediaFormat getFormat() {
        return mFormat;
    }

    public boolean discardCameraTimestamp() {
        return mConfig.discardCameraTimestamp;
    }

    /**
     * Null unless the VideoConfig asks for SEI time info; the camera feeds it its timestamps.
     */
    public SeiGenerator getSeiGenerator() {
        return mSeiGenerator;
    }

    /**
     * Installs the output callback, which runs on handler's thread (or the caller's looper when
     * null). An encoder error reports ENCODER_FAIL to listener.
     */
    public void setCallback(final StreamBuffer streamBuffer, final Streamer.Listener listener, Handler handler) {
        // Asynchronous mode: MediaCodec needs this callback set before configure.
        mEncoder.setCallback(new MediaCodec.Callback() {
            @Override
            public void onInputBufferAvailable(MediaCodec codec, int index) {
                // The input is the Surface.
            }

            @Override
            public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
                // Codec-config buffers are skipped because the parameter sets reach the
                // StreamBuffer through onOutputFormatChanged instead; empty buffers carry no
                // frame.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                    final ByteBuffer output = codec.getOutputBuffer(index);
                    final byte[] data = new byte[info.size];
                    // Copies info.size bytes starting at info.offset, so the item owns its data
                    // after the buffer goes back to the codec.
                    output.position(info.offset);
                    output.get(data);
                    final BufferItem item = new BufferItem(BufferItem.FrameType.VIDEO, info.presentationTimeUs,
                            data, (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0);
                    if (mSeiGenerator != null) {
                        // The SEI is built for this frame's own presentation time.
                        item.setSeiData(mSeiGenerator.getSeiData(info.presentationTimeUs));
                    }
                    streamBuffer.putItem(item);
                }
                // Every buffer, whether used or skipped, is returned; a buffer that is never
                // released leaves the codec with fewer output buffers.
                codec.releaseOutputBuffer(index, false);
            }

            @Override
            public void onError(MediaCodec codec, MediaCodec.CodecException e) {
                Log.e(TAG, "encoder error: " + e);
                Streamer.post(listener, () ->
                        listener.onVideoCaptureStateChanged(Streamer.CaptureState.ENCODER_FAIL));
            }

            @Override
            public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
                setFormatParams(format, streamBuffer);
            }
        }, handler);
    }

    private void setFormatParams(MediaFormat format, StreamBuffer streamBuffer) {
        final StreamBuffer.VideoFormatParams params = new StreamBuffer.VideoFormatParams();
        params.type = mConfig.type;
        // Width and height come from the codec's output format, which may differ from the
        // configured size.
        params.size = new Streamer.Size(format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT));
        // Rounded to whole frames, so 29.97 becomes 30.
        params.fps = Math.round(mConfig.fps);
        final boolean hevc = MediaFormat.MIMETYPE_VIDEO_HEVC.equals(mConfig.type);
        // Every csd key present is scanned and split, so the result doesn't depend on how the
        // codec spreads its parameter sets across them.
        for (String key : new String[]{"csd-0", "csd-1", "csd-2"}) {
            if (!format.containsKey(key)) {
                continue;
            }
            final ByteBuffer csd = format.getByteBuffer(key);
            final byte[] data = new byte[csd.remaining()];
            // A duplicate is read, so the position of the format's own buffer doesn't move.
            csd.duplicate().get(data);
            for (byte[] nal : PublishConnection.splitNalUnits(data)) {
                // HEVC keeps the type in bits 1 to 6 of the first header byte, AVC in its low five
                // bits. For example, an AVC byte 0x67 gives 0x67 & 0x1F = 7, an SPS, and an HEVC
                // byte 0x40 gives (0x40 >> 1) & 0x3F = 32, a VPS.
                final int type = hevc ? (nal[0] >> 1) & 0x3F : nal[0] & 0x1F;
                // A later NAL unit of the same type overwrites an earlier one; other types are
                // ignored.
                if (hevc && type == 32) {
                    params.vps_buf = nal;
                } else if (type == (hevc ? 33 : 7)) {
                    params.sps_buf = nal;
                } else if (type == (hevc ? 34 : 8)) {
                    params.pps_buf = nal;
                }
            }
        }
        // AVC timing info is written into the SPS and HEVC timing info into the VPS, and each only
        // when that unit was found.
        if (mSeiGenerator != null) {
            if (hevc && params.vps_buf != null) {
                params.vps_buf = mSeiGenerator.updateHevcVps(params.vps_buf);
            } else if (!hevc && params.sps_buf != null) {
                params.sps_buf = mSeiGenerator.updateAvcSps(ByteBuffer.wrap(params.sps_buf));
            }
        }
        streamBuffer.setVideoFormatParams(params);
    }

    public void configure() {
        mEncoder.configure(mFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
    }

    public void start() {
        mEncoder.start();
    }

    /**
     * Back to the unconfigured state; the input Surface is no longer fed.
     */
    public void stop() {
        try {
            mEncoder.stop();
        } catch (IllegalStateException e) {
            Log.w(TAG, "stop: " + e);
        }
    }

    /**
     * Asks for a key frame soon.
     */
    public void requestKeyFrame() {
        final Bundle params = new Bundle();
        params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
        mEncoder.setParameters(params);
    }

    /**
     * Changes the bitrate of the running encoder (bits per second); a later configure keeps it.
     */
    public void setBitRate(int bitRate) {
        // The value is also stored in mFormat, so a later configure after stop starts at this
        // bitrate.
        mFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        final Bundle params = new Bundle();
        params.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bitRate);
        mEncoder.setParameters(params);
    }

    public void release() {
        // The codec is nulled after release, so a second call does nothing.
        if (mEncoder != null) {
            mEncoder.release();
            mEncoder = null;
        }
    }
}
