/*
 * Holds the settings that every streamer builder shares and turns them into parts for a streamer.
 * Subclasses call verify() before building, use createAudioEncoder() and createVideoEncoder() to
 * make encoders from whichever configurations were set, and pass the finished streamer to
 * setEncodingSetup() to log what was chosen. An absent audio or video configuration yields a null
 * encoder, not an error.
 */
package com.dorsara.libstream;

import android.content.Context;
import android.util.Log;

/**
 * Common part of the streamer builders: context, listener, the audio and video configurations and
 * the encoders made from them.
 */
public class StreamerBuilder {
    private static final String TAG = "StreamerBuilder";
    // About eight seconds of frames at 30 fps with 48 kHz audio.
    private static final int DEFAULT_MAX_BUFFER_ITEMS = 600;

    protected Context mContext;
    protected Streamer.Listener mListener;
    protected Streamer.LoggerListener mLoggerListener;
    protected String mUserAgent;
    /**
     * Starts at the default; a value passed to setMaxBufferItems replaces it.
     */
    protected int mMaxBufferItems = DEFAULT_MAX_BUFFER_ITEMS;
    protected boolean mInterleavingEnabled;
    protected AudioConfig mAudioConfig;
    protected VideoConfig mVideoConfig;

    public void setContext(Context context) {
        mContext = context;
    }

    public void setListener(Streamer.Listener listener) {
        mListener = listener;
    }

    public void setAudioConfig(AudioConfig audioConfig) {
        mAudioConfig = audioConfig;
    }

    public void setVideoConfig(VideoConfig videoConfig) {
        mVideoConfig = videoConfig;
    }

    /**
     * How many encoded frames the stream buffer holds (the circular buffer setting).
     */
    public void setMaxBufferItems(int maxBufferItems) {
        mMaxBufferItems = maxBufferItems;
    }

    /**
     * A streamer needs a context and a listener.
     */
    protected boolean verify() {
        // Only the context and the listener are checked; missing audio or video configurations are
        // allowed and lead to null encoders.
        if (mContext == null) {
            Loge("Build failed: no context");
            return false;
        }
        if (mListener == null) {
            Loge("Build failed: no listener");
            return false;
        }
        return true;
    }

    /**
     * @return the AAC encoder of the audio configuration, or null without one
     */
    protected AudioEncoder createAudioEncoder() {
        return mAudioConfig != null ? new AudioEncoder(mAudioConfig) : null;
    }

    /**
     * @return the encoder of the video configuration, or null without one
     */
    protected VideoEncoder createVideoEncoder() {
        return mVideoConfig != null ? new VideoEncoder(mVideoConfig) : null;
    }

    /**
     * Writes the encoding setup into the streamer's log.
     */
    protected void setEncodingSetup(Streamer streamer) {
        // Each configuration is logged only when it was set, so an audio-only or video-only setup
        // writes a single line.
        if (mAudioConfig != null) {
            streamer.log(TAG, "audio " + mAudioConfig.type + " " + mAudioConfig.sampleRate + " Hz, "
                    + mAudioConfig.channelCount + " ch, " + mAudioConfig.bitRate + " bps");
        }
        if (mVideoConfig != null) {
            streamer.log(TAG, "video " + mVideoConfig.type + " " + mVideoConfig.videoSize + " @ " + mVideoConfig.fps
                    + " fps, " + mVideoConfig.bitRate + " bps, key frame every " + mVideoConfig.keyFrameInterval + " s");
        }
    }

    protected void Loge(String message) {
        Log.e(TAG, message);
    }
}
