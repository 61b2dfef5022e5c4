/*
 * Collects camera, preview, rotation and encoding settings through setters and turns them into a
 * configured StreamerGL in build. The setters only store values, and nothing is checked until
 * build. build first runs verify, which adds a video config and at least one camera to the base
 * checks. It then creates the audio and video encoders the chosen mode needs, releasing the audio
 * one if the video one fails, and only after that constructs the streamer and hands it every
 * stored value.
 */
package com.dorsara.libstream;

import android.view.Surface;

import java.util.ArrayList;
import java.util.List;

/**
 * Builder of {@link StreamerGL}, the camera streamer: the cameras it may show and the one to start
 * with, the camera API (Camera2, or android.hardware.Camera), the concurrent camera mode, the
 * preview surface and the video layout, on top of the audio and video configurations.
 */
public class StreamerGLBuilder extends StreamerBuilder {
    private static final String TAG = "BuilderGL";

    /**
     * Final and filled only by setCameraConfig, which replaces its contents with the caller's
     * entries rather than appending to them.
     */
    private final List<CameraConfig> mCameras = new ArrayList<>();
    private String mCameraId;
    private String mPhysicalCameraId;
    /**
     * Camera2 unless setCamera2(false) is called; the concurrent mode defaults to OFF.
     */
    private boolean mUseCamera2 = true;
    private Streamer.ConcurrentCameraMode mConcurrentCameraMode = Streamer.ConcurrentCameraMode.OFF;
    private VideoConfig mNdiPreviewConfig;
    private VideoConfig mRecordConfig;
    private Surface mSurface;
    private Streamer.Size mSurfaceSize;
    private Streamer.PreviewMode mPreviewMode;
    /**
     * Landscape video on a display at rotation 0 until setRotation says otherwise.
     */
    private int mVideoOrientation = StreamerGL.Orientations.LANDSCAPE;
    private int mDisplayRotation = Surface.ROTATION_0;
    private FocusMode mFocusMode;

    /**
     * How an overlay image is sized and placed (SurfaceImageBase.setSize, setPos).
     */
    public static class OverlayScale {
        public enum ScaleMode {
            /** fits inside the view, times the scale */
            SCREEN_FIT,
            /** fills the view, times the scale */
            SCREEN_FILL,
            /** the picture's own size, times the scale */
            KEEP_ORIGIN_SIZE
        }

        public enum PosMode {
            /** offset from the nearest edges, in shares of the view (negative: from right or top) */
            RELATIVE,
            /** 0 to 1 across the view's free space */
            NORMALIZED,
            /** pixels */
            ABSOLUTE
        }
    }

    /**
     * Overlay flags (SurfaceImageBase.setFlags).
     */
    public static class OverlayConfig {
        public static final int DEFAULT_FLAGS = 0;
        /** drawn half transparent */
        public static final int SEMI_TRANSPARENT = 1;
    }

    /**
     * The cameras flip goes through, in order; a concurrent session takes the first two.
     */
    public void setCameraConfig(List<CameraConfig> cameras) {
        // Clearing first makes a second call replace the camera set instead of growing it.
        mCameras.clear();
        mCameras.addAll(cameras);
    }

    /**
     * The camera to start with; without one, the first of setCameraConfig.
     */
    public void setCameraId(String cameraId, String physicalCameraId) {
        mCameraId = cameraId;
        mPhysicalCameraId = physicalCameraId;
    }

    /**
     * false picks the old android.hardware.Camera API (camera ids "0", "1"...).
     */
    public void setCamera2(boolean useCamera2) {
        mUseCamera2 = useCamera2;
    }

    /**
     * Other than OFF, two Camera2 cameras run at once (picture in picture or side by side).
     */
    public void setConcurrentCameraMode(Streamer.ConcurrentCameraMode mode) {
        mConcurrentCameraMode = mode;
    }

    /**
     * A reduced video encoding for NDI preview connections, or null.
     */
    public void setNdiPreviewVideoConfig(VideoConfig config) {
        mNdiPreviewConfig = config;
    }

    /**
     * A video encoding of its own for recording (the custom recorder), or null to record the stream.
     */
    public void setRecordVideoConfig(VideoConfig config) {
        mRecordConfig = config;
    }

    /**
     * The preview's surface and size; null shows no preview.
     */
    public void setSurface(Surface surface, Streamer.Size surfaceSize) {
        mSurface = surface;
        mSurfaceSize = surfaceSize;
    }

    public void setPreviewMode(Streamer.PreviewMode previewMode) {
        mPreviewMode = previewMode;
    }

    /**
     * @param videoOrientation one of StreamerGL.Orientations
     * @param displayRotation  the display's Surface.ROTATION_*
     */
    public void setRotation(int videoOrientation, int displayRotation) {
        mVideoOrientation = videoOrientation;
        mDisplayRotation = displayRotation;
    }

    /**
     * The lens setup to start with.
     */
    public void setFocusMode(FocusMode focusMode) {
        mFocusMode = focusMode;
    }

    @Override
    protected boolean verify() {
        if (!super.verify()) {
            return false;
        }
        // Both are required in every mode, AUDIO_ONLY included, even though that mode later
        // ignores the video config and the cameras.
        if (mVideoConfig == null || mCameras.isEmpty()) {
            Loge("Build failed: no video config or no camera");
            return false;
        }
        return true;
    }

    public StreamerGL build() {
        // Plain build means audio and video together.
        return build(Streamer.Mode.AUDIO_VIDEO);
    }

    /**
     * VIDEO_ONLY makes no audio encoder, AUDIO_ONLY no video (no encoder, no camera).
     * Returns null when the setup is incomplete or an encoder can't be created.
     */
    public StreamerGL build(Streamer.Mode mode) {
        if (!verify()) {
            return null;
        }
        AudioEncoder audioEncoder = null;
        // Without an audio config no audio encoder is made even in AUDIO_VIDEO, and the streamer
        // gets a null audio encoder.
        if (mode != Streamer.Mode.VIDEO_ONLY && mAudioConfig != null) {
            audioEncoder = createAudioEncoder();
            // Two failure cases: the wrapper wasn't created, or it holds no codec because codec
            // creation failed.
            if (audioEncoder == null || audioEncoder.getEncoder() == null) {
                Loge("Build failed: can't create audio encoder");
                return null;
            }
        }
        // In AUDIO_ONLY no video encoder is created at all, so the null check below is skipped for
        // that mode.
        VideoEncoder videoEncoder = mode != Streamer.Mode.AUDIO_ONLY ? createVideoEncoder() : null;
        if (mode != Streamer.Mode.AUDIO_ONLY && (videoEncoder == null || videoEncoder.getEncoder() == null)) {
            Loge("Build failed: can't create video encoder");
            // The audio encoder already holds a codec; it is released so no streamer is left
            // owning it.
            if (audioEncoder != null) {
                audioEncoder.release();
            }
            return null;
        }

        StreamerGL streamer = new StreamerGL(mMaxBufferItems);
        streamer.setContext(mContext);
        streamer.setListener(mListener);
        streamer.setLoggerListener(mLoggerListener);
        streamer.setUserAgent(mUserAgent);
        // With interleaving on, three quarters of the buffer may wait for reordering, in integer
        // arithmetic: 400 items give 300, and 10 give 30 / 4 = 7. With interleaving off the limit
        // is 0.
        streamer.setMaxDelayedItems(mInterleavingEnabled ? mMaxBufferItems * 3 / 4 : 0);
        streamer.setAudioEncoder(audioEncoder);
        // Audio only: no video and no camera, so the recording and the connections take audio alone.
        final boolean audioOnly = mode == Streamer.Mode.AUDIO_ONLY;
        streamer.setVideoConfig(audioOnly ? null : mVideoConfig, videoEncoder);
        streamer.setNdiPreviewConfig(mNdiPreviewConfig);
        streamer.setRecordConfig(audioOnly ? null : mRecordConfig);
        streamer.setCameraApi(mUseCamera2, mConcurrentCameraMode);
        // Audio only gets a fresh empty list; otherwise the builder's own list object is passed,
        // not a copy.
        streamer.setCameraConfig(audioOnly ? new ArrayList<>() : mCameras, mCameraId, mPhysicalCameraId);
        streamer.setPreview(mSurface, mSurfaceSize, mPreviewMode);
        streamer.setRotation(mVideoOrientation, mDisplayRotation);
        streamer.setFocusMode(mFocusMode);
        setEncodingSetup(streamer);
        return streamer;
    }
}
