package com.dorsara.libstream;

/**
 * Builder class for {@link StreamerSurface}
 * This Builder could be used to retrieve surface to use as video source to broadcast.
 * There are two "build" versions.
 * {@link #build()} that build surface to stream audio and video
 * {@link #build(Streamer.Mode)} to build surface with mode assigned
 */
public class StreamerSurfaceBuilder extends StreamerBuilder {
    private static final String TAG = "BuilderSurface";

    /**
     * Creates {@link StreamerSurface} object using configuration specified in builder.
     * @return {@link StreamerSurface} object or null on error.
     */
    public StreamerSurface build() {
        return build(Streamer.Mode.AUDIO_VIDEO);
    }
    /**
     * VIDEO_ONLY skips the audio encoder and AUDIO_ONLY skips the video encoder; any other mode
     * creates both.
     */
    public StreamerSurface build(Streamer.Mode mode) {
        StreamerSurface streamerSurface = new StreamerSurface(mMaxBufferItems);
        // Returns null if verification fails, before any encoder is created.
        if (!verify()) {
            return null;
        }
        AudioEncoder audioEncoder = null;
        VideoEncoder videoEncoder = null;
        // Both encoders are attempted even if the first fails, so every one that was created can
        // be released below.
        boolean build_failure = false;
        if (mode != Streamer.Mode.VIDEO_ONLY) {
            audioEncoder = createAudioEncoder();
            if (audioEncoder == null || audioEncoder.getEncoder() == null) {
                Loge("Build failed: can't create audio encoder");
                build_failure = true;
            }
        }
        if (mode != Streamer.Mode.AUDIO_ONLY) {
            videoEncoder = createVideoEncoder();
            if (videoEncoder == null || videoEncoder.getEncoder() == null) {
                Loge("Build failed: can't create video encoder");
                build_failure = true;
            }
        }

        if (!build_failure) {
            streamerSurface.setContext(mContext);
            streamerSurface.setListener(mListener);
            streamerSurface.setLoggerListener(mLoggerListener);
            streamerSurface.setVideoEncoder(videoEncoder);
            streamerSurface.setAudioEncoder(audioEncoder);
            streamerSurface.setUserAgent(mUserAgent);
            int maxDelay = 0;
            // With interleaving, up to three quarters of the buffer may be delayed items, e.g. 100
            // items gives 75; integer division turns 1 item into 0.
            if (mInterleavingEnabled) {
                maxDelay = mMaxBufferItems * 3 / 4;
            }
            streamerSurface.setMaxDelayedItems(maxDelay);
            setEncodingSetup(streamerSurface);
        } else {
            // Only encoders that were actually created are released.
            if (audioEncoder != null)
                audioEncoder.release();
            if (videoEncoder != null)
                videoEncoder.release();
            // null on error, as the javadoc says.
            return null;
        }
        return streamerSurface;
    }

}
