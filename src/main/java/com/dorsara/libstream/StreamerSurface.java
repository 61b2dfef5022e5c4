/*
 * Streamer whose video encoder is fed through its own input Surface instead of a camera pipeline.
 * startVideoCapture starts a dedicated encoder thread, installs the output callback on it,
 * configures the codec, creates the input Surface and starts encoding; stopVideoCapture undoes
 * this. A non-null encoder thread serves as the running flag that the bitrate and key-frame
 * requests check. The capture methods are synchronized, so start, stop and those requests never
 * interleave.
 */
package com.dorsara.libstream;

import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;

import java.util.Date;

/**
 * Streamer whose video is whatever the app draws into the encoder's input Surface (the USB camera
 * screen draws its frames there with GLES), and whose audio is the microphone.
 */
public class StreamerSurface extends Streamer {
    private static final String TAG = "StreamerSurface";

    private VideoEncoder mVideoEncoder;
    private HandlerThread mEncoderThread;
    private Surface mEncoderSurface;

    StreamerSurface(int maxBufferItems) {
        super(maxBufferItems);
    }

    public void setVideoEncoder(VideoEncoder videoEncoder) {
        mVideoEncoder = videoEncoder;
    }

    /**
     * The Surface to draw video frames into, with their presentation time; null until
     * startVideoCapture.
     */
    public Surface getEncoderSurface() {
        return mEncoderSurface;
    }

    @Override
    public synchronized void startVideoCapture() {
        // Without an encoder, or while capture already runs, this returns without reporting any
        // state.
        if (mVideoEncoder == null || mEncoderThread != null) {
            return;
        }
        mEncoderThread = new HandlerThread("VideoEncoder");
        mEncoderThread.start();
        try {
            // MediaCodec needs the callback before configure and the input Surface between
            // configure and start, so these four steps keep this order.
            mVideoEncoder.setCallback(mStreamBuffer, mListener, new Handler(mEncoderThread.getLooper()));
            mVideoEncoder.configure();
            mEncoderSurface = mVideoEncoder.getEncoder().createInputSurface();
            mVideoEncoder.start();
        } catch (Exception e) {
            Log.e(TAG, "can't start the video encoder: " + e);
            // The thread is quit and cleared so that a later startVideoCapture can try again from
            // scratch.
            mEncoderThread.quitSafely();
            mEncoderThread = null;
            notifyVideoCaptureState(CaptureState.ENCODER_FAIL);
            return;
        }
        notifyVideoCaptureState(CaptureState.STARTED);
    }

    @Override
    public synchronized void stopVideoCapture() {
        if (mEncoderThread == null) {
            return;
        }
        // The codec is stopped first, then its input Surface and the thread are let go, and
        // STOPPED is reported last.
        mVideoEncoder.stop();
        if (mEncoderSurface != null) {
            mEncoderSurface.release();
            mEncoderSurface = null;
        }
        mEncoderThread.quitSafely();
        mEncoderThread = null;
        notifyVideoCaptureState(CaptureState.STOPPED);
    }

    @Override
    public void toggleTorch() {
        Log.d(TAG, "the Surface source has no torch");
    }

    @Override
    public synchronized void requestSyncFrame() {
        if (mEncoderThread != null) {
            mVideoEncoder.requestKeyFrame();
        }
    }

    @Override
    public float getFps() {
        return mStreamBuffer.getFps();
    }

    @Override
    public String getVideoCodecType() {
        return mVideoEncoder != null ? mVideoEncoder.getFormat().getString(MediaFormat.KEY_MIME) : null;
    }

    @Override
    public synchronized void changeBitRate(int bitRate) {
        if (mEncoderThread != null) {
            // Only while capture runs; VideoEncoder.setBitRate also stores the value in the
            // format, so a later start keeps it.
            mVideoEncoder.setBitRate(bitRate);
        }
    }

    @Override
    public void setPreciseTime(Date date) {
        if (mVideoEncoder != null && mVideoEncoder.getSeiGenerator() != null) {
            mVideoEncoder.getSeiGenerator().setPreciseTime(date);
        }
    }

    @Override
    public void release() {
        // Capture stops before the base release, and the encoder is released last; afterwards
        // getVideoCodecType returns null.
        stopVideoCapture();
        super.release();
        if (mVideoEncoder != null) {
            mVideoEncoder.release();
            mVideoEncoder = null;
        }
    }
}
