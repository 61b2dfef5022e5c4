/*
 * Draws camera frames with OpenGL ES into the video encoder's input surface, the preview, and the
 * optional recording and NDI preview encoders, with image and web overlays on top. The builder
 * first hands in configurations, encoders and the camera list. startVideoCapture then builds a
 * VideoListener for the chosen camera API and passes it every saved setting. While a listener
 * runs, most public calls forward to it. When none runs, they only update the saved fields, which
 * the next start applies. mVideoLock orders start, stop and release, while the other methods read
 * mVideoListener once into a local so that a stop racing with them cannot leave them holding null.
 */
package com.dorsara.libstream;

import android.graphics.Bitmap;
import android.hardware.camera2.TotalCaptureResult;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The camera streamer: camera frames drawn with OpenGL ES into the video encoder's input surface
 * (and the display, recorder and NDI preview), with overlays. StreamerGLBuilder makes it. It runs
 * one camera (Camera2, or Camera1 where the settings ask for it) or, with a ConcurrentCameraMode,
 * two cameras at once.
 */
public class StreamerGL extends Streamer {
    private static final String TAG = "StreamerGL";

    /**
     * Video orientations (setRotation).
     */
    public static class Orientations {
        public static final int LANDSCAPE = 0;
        public static final int PORTRAIT = 1;
        /** a landscape picture cut from a portrait-held camera, so the horizon stays level */
        public static final int HORIZON = 2;
    }

    /**
     * Receives the first capture result after setFocusLockListener, on its handler's thread (the
     * lens, exposure and white balance values the camera settled on). Camera2 single-camera only.
     */
    public interface FocusLockListener {
        Handler getHandler();
        void onCaptureCompleted(TotalCaptureResult result);
    }

    /**
     * Guards mVideoListener and mVideoEncoder across start, stop and release; only those three
     * methods take it.
     */
    private final Object mVideoLock = new Object();
    private VideoListener mVideoListener;
    private VideoConfig mVideoConfig;
    /**
     * The encoder made by the builder is used for the first start only. startVideoCapture then
     * clears this field, so each later start makes a new encoder.
     */
    private VideoEncoder mVideoEncoder;
    private VideoConfig mNdiPreviewConfig;
    private VideoConfig mRecordConfig;

    private final List<VideoListener.FlipCameraInfo> mFlipCameraInfo = new ArrayList<>();
    private String mCameraId;
    private String mPhysicalCameraId;
    private boolean mUseCamera2 = true;
    private ConcurrentCameraMode mConcurrentCameraMode = ConcurrentCameraMode.OFF;

    private Surface mSurface;
    private Size mSurfaceSize;
    private int mVideoOrientation = Orientations.LANDSCAPE;
    private int mDisplayOrientation;
    private PreviewMode mPreviewMode = PreviewMode.FIT;
    /**
     * Kept so the lens setup survives a stop and restart; stopVideoCapture reads it back from the
     * listener.
     */
    private FocusMode mFocusMode = new FocusMode();
    private List<SurfaceImageBase> mOverlays;
    private final List<String> mWebOverlays = new ArrayList<>();
    private boolean mPreviewOverlays = true;
    private Date mPreciseTime;

    /**
     * Size of the recording and NDI preview buffers, which are made on first use and match the
     * stream buffer's size.
     */
    private final int mMaxBufferItems;

    StreamerGL(int maxBufferItems) {
        super(maxBufferItems);
        mMaxBufferItems = maxBufferItems;
    }

    /*
     * Set up by StreamerGLBuilder
     */
    void setVideoConfig(VideoConfig config, VideoEncoder encoder) {
        mVideoConfig = config;
        mVideoEncoder = encoder;
    }

    void setNdiPreviewConfig(VideoConfig config) {
        mNdiPreviewConfig = config;
    }

    void setRecordConfig(VideoConfig config) {
        mRecordConfig = config;
    }

    void setCameraApi(boolean useCamera2, ConcurrentCameraMode concurrentCameraMode) {
        mUseCamera2 = useCamera2;
        mConcurrentCameraMode = concurrentCameraMode != null ? concurrentCameraMode : ConcurrentCameraMode.OFF;
    }

    /**
     * The cameras that can be shown (flip goes through them in this order), the one to start with,
     * and their letterbox scales for the stream, recording and NDI preview sizes.
     */
    void setCameraConfig(List<CameraConfig> cameras, String cameraId, String physicalCameraId) {
        // Must run after setVideoConfig, setRecordConfig and setNdiPreviewConfig, because
        // toFlipCameraInfo reads their sizes for the letterbox scales.
        mFlipCameraInfo.clear();
        for (CameraConfig camera : cameras) {
            mFlipCameraInfo.add(toFlipCameraInfo(camera));
        }
        mCameraId = cameraId;
        mPhysicalCameraId = physicalCameraId;
        // Without a given id, capture starts on the first camera of the list; an empty list leaves
        // both ids null.
        if (mCameraId == null && !mFlipCameraInfo.isEmpty()) {
            mCameraId = mFlipCameraInfo.get(0).cameraId;
            mPhysicalCameraId = mFlipCameraInfo.get(0).physicalCameraId;
        }
    }

    /**
     * CameraConfig is FlipCameraInfo's public form.
     */
    private VideoListener.FlipCameraInfo toFlipCameraInfo(CameraConfig camera) {
        VideoListener.FlipCameraInfo info = new VideoListener.FlipCameraInfo();
        info.cameraId = camera.cameraId;
        info.physicalCameraId = camera.physicalCameraId;
        info.videoSize = camera.videoSize;
        info.fpsRange = camera.fpsRange;
        info.applyLetterboxing = camera.applyLetterboxing;
        Size streamSize = mVideoConfig.videoSize;
        VideoLetterboxCalc.calculateLetterboxing(info, info.stream, streamSize);
        // Without a recording or NDI preview configuration, the scales are computed against the
        // stream size, so those fields are always filled.
        VideoLetterboxCalc.calculateLetterboxing(info, info.record,
                mRecordConfig != null ? mRecordConfig.videoSize : streamSize);
        VideoLetterboxCalc.calculateLetterboxing(info, info.ndiPreview,
                mNdiPreviewConfig != null ? mNdiPreviewConfig.videoSize : streamSize);
        return info;
    }

    void setPreview(Surface surface, Size surfaceSize, PreviewMode previewMode) {
        mSurface = surface;
        mSurfaceSize = surfaceSize;
        if (previewMode != null) {
            mPreviewMode = previewMode;
        }
    }

    /*
     * Capture
     */
    @Override
    public void startVideoCapture() {
        // A second start while capture runs is ignored, so one listener owns the camera and
        // encoder at a time.
        synchronized (mVideoLock) {
            if (mVideoListener != null) {
                return;
            }
            if (mVideoEncoder == null) {
                mVideoEncoder = new VideoEncoder(mVideoConfig);
            }
            // A null codec means the encoder could not be created. The field is cleared so the
            // next start tries a new one, and the listener is told ENCODER_FAIL without opening a
            // camera.
            if (mVideoEncoder.getEncoder() == null) {
                mVideoEncoder = null;
                notifyVideoCaptureState(CaptureState.ENCODER_FAIL);
                return;
            }
            VideoListener listener;
            // Camera1 wins over the concurrent mode when Camera2 is off; otherwise any mode other
            // than OFF selects the two-camera listener.
            if (!mUseCamera2) {
                listener = new VideoListenerSingleCam16(mStreamBuffer, mListener, null);
            } else if (mConcurrentCameraMode != ConcurrentCameraMode.OFF) {
                listener = new VideoListenerConcurrentCam(mStreamBuffer, mListener, null,
                        mConcurrentCameraMode);
            } else {
                listener = new VideoListenerSingleCam21(mStreamBuffer, mListener, null);
            }
            // Every setting saved while capture was off is handed to the new listener before
            // start(), so the first frames already use them.
            listener.setFocusMode(mFocusMode);
            listener.setFlipCameraInfo(mFlipCameraInfo);
            listener.setSurface(mSurface, mSurfaceSize);
            listener.setScaleMode(mPreviewMode);
            listener.setRotation(mVideoOrientation, mDisplayOrientation);
            listener.setOverlays(mOverlays);
            listener.mPreviewOverlays = mPreviewOverlays;
            for (String url : mWebOverlays) {
                listener.addWebOverlay(url);
            }
            SeiGenerator seiGenerator = mVideoEncoder.getSeiGenerator();
            // A precise time set before this start reaches the SEI generator here; later calls to
            // setPreciseTime go straight to the live listener.
            if (seiGenerator != null && mPreciseTime != null) {
                seiGenerator.setPreciseTime(mPreciseTime);
            }
            listener.setSeiGenerator(seiGenerator);
            if (mRecordConfig != null) {
                VideoEncoder recordEncoder = new VideoEncoder(mRecordConfig);
                // A recording encoder that fails to create is skipped silently, and the stream
                // still starts. The buffer is kept across starts.
                if (recordEncoder.getEncoder() != null) {
                    if (mRecordBuffer == null) {
                        mRecordBuffer = new StreamBuffer(mMaxBufferItems);
                    }
                    listener.setRecordEncoder(recordEncoder, mRecordBuffer);
                }
            }
            if (mNdiPreviewConfig != null) {
                VideoEncoder ndiPreviewEncoder = new VideoEncoder(mNdiPreviewConfig);
                // The NDI preview encoder is handled like the recording one: skipped on failure,
                // with its buffer made once and reused.
                if (ndiPreviewEncoder.getEncoder() != null) {
                    if (mNdiPreviewBuffer == null) {
                        mNdiPreviewBuffer = new StreamBuffer(mMaxBufferItems);
                    }
                    listener.setNdiPreviewEncoder(ndiPreviewEncoder, mNdiPreviewBuffer);
                }
            }
            mVideoListener = listener;
            VideoEncoder encoder = mVideoEncoder;
            // The listener releases the encoder when it stops; the next start makes a new one.
            mVideoEncoder = null;
            listener.start(mContext, mCameraId, mPhysicalCameraId, encoder);
        }
    }

    @Override
    public void stopVideoCapture() {
        synchronized (mVideoLock) {
            VideoListener listener = mVideoListener;
            if (listener == null) {
                return;
            }
            // The next start opens the camera that was on show, with its lens setup.
            if (listener.getCameraId() != null && !listener.getCameraId().isEmpty()) {
                mCameraId = listener.getCameraId();
                mPhysicalCameraId = listener.getPhysicalCameraId();
            }
            mFocusMode = listener.getFocusMode();
            mVideoListener = null;
            listener.release();
        }
    }

    /**
     * Stops video capture, then what Streamer releases (recording, audio, connections).
     */
    @Override
    public void release() {
        // The listener is stopped first so it releases the encoder it owns before Streamer tears
        // down the buffers and connections.
        stopVideoCapture();
        super.release();
        synchronized (mVideoLock) {
            // Only an encoder that was never started is still held here. A started one belongs to
            // its listener and was released with it.
            if (mVideoEncoder != null) {
                mVideoEncoder.release();
                mVideoEncoder = null;
            }
        }
    }

    /*
     * Cameras
     */

    /**
     * The capture size of the camera on show (or about to be), or null when unknown.
     */
    public Size getActiveCameraVideoSize() {
        VideoListener listener = mVideoListener;
        if (listener != null) {
            return listener.getActiveCameraVideoSize();
        }
        // Without a running listener, the size comes from the camera list entry matching both ids;
        // Objects.equals lets a null physical id match a null one.
        for (VideoListener.FlipCameraInfo info : mFlipCameraInfo) {
            if (Objects.equals(info.cameraId, mCameraId)
                    && Objects.equals(info.physicalCameraId, mPhysicalCameraId)) {
                return info.videoSize;
            }
        }
        return null;
    }

    public String getCameraId() {
        VideoListener listener = mVideoListener;
        return listener != null ? listener.getCameraId() : mCameraId;
    }

    public String getPhysicalCameraId() {
        VideoListener listener = mVideoListener;
        return listener != null ? listener.getPhysicalCameraId() : mPhysicalCameraId;
    }

    /**
     * To the next camera of the list; in a concurrent session, swaps the two cameras' places (or
     * shows the other one when a single camera is selected).
     */
    public void flip() {
        VideoListener listener = mVideoListener;
        if (listener != null) {
            listener.flip();
        }
    }

    /**
     * To the given camera; a null id pauses the camera (black frames go on). In a concurrent
     * session it selects the camera to show alone, or both again with null.
     */
    public void flip(String cameraId, String physicalCameraId) {
        VideoListener listener = mVideoListener;
        if (listener != null) {
            listener.flip(cameraId, physicalCameraId);
        } else if (cameraId != null) {
            mCameraId = cameraId;
            mPhysicalCameraId = physicalCameraId;
        }
    }

    public ConcurrentCameraInfo getConcurrentCameraInfo() {
        VideoListener listener = mVideoListener;
        if (listener instanceof VideoListenerConcurrentCam) {
            return ((VideoListenerConcurrentCam) listener).getConcurrentCameraInfo();
        }
        // With no concurrent listener running, only the configured mode is filled in.
        ConcurrentCameraInfo info = new ConcurrentCameraInfo();
        info.mode = mConcurrentCameraMode;
        return info;
    }

    @Override
    public void toggleTorch() {
        VideoListener listener = mVideoListener;
        if (listener != null) {
            listener.toggleTorch();
        }
    }

    public boolean isTorchOn() {
        VideoListener listener = mVideoListener;
        return listener != null && listener.isTorchOn();
    }

    public boolean isZoomSupported() {
        VideoListener listener = mVideoListener;
        return listener != null && listener.isZoomSupported();
    }

    public float getMaxZoom() {
        VideoListener listener = mVideoListener;
        return listener != null ? listener.getMaxZoom() : 1f;
    }

    public float getZoom() {
        VideoListener listener = mVideoListener;
        return listener != null ? listener.getZoom() : 1f;
    }

    public float getZoom(String cameraId, String physicalCameraId) {
        VideoListener listener = mVideoListener;
        return listener != null ? listener.getZoom(cameraId, physicalCameraId) : 1f;
    }

    /**
     * Zooms to scaleFactor, held within 1 and the camera's maximum.
     */
    public void zoomTo(float scaleFactor) {
        VideoListener listener = mVideoListener;
        if (listener == null || !listener.isZoomSupported()) {
            return;
        }
        // The value is clamped before it is passed on: with a maximum of 8, a request of 10
        // becomes 8 and a request of 0.5 becomes 1.
        listener.zoomTo(Math.max(1f, Math.min(scaleFactor, listener.getMaxZoom())));
    }

    /**
     * The live lens setup: change its fields, then call focus() to apply them.
     */
    public FocusMode getFocusMode() {
        VideoListener listener = mVideoListener;
        return listener != null ? listener.getFocusMode() : mFocusMode;
    }

    public void setFocusMode(FocusMode focusMode) {
        if (focusMode == null) {
            return;
        }
        mFocusMode = focusMode;
        VideoListener listener = mVideoListener;
        if (listener != null) {
            listener.setFocusMode(focusMode);
        }
    }

    /**
     * Applies the lens setup (focus, exposure, white balance, antibanding...) to the camera.
     */
    public void focus() {
        VideoListener listener = mVideoListener;
        if (listener != null) {
            listener.focus();
        }
    }

    public void setFocusLockListener(FocusLockListener focusLockListener) {
        VideoListener listener = mVideoListener;
        if (listener != null) {
            listener.setFocusLockListener(focusLockListener);
        }
    }

    /**
     * Camera2 single-camera only: the active camera's frame rate range.
     */
    public void changeFpsRange(FpsRange fpsRange) {
        VideoListener listener = mVideoListener;
        // Other listener types ignore the call.
        if (listener instanceof VideoListenerSingleCam21) {
            ((VideoListenerSingleCam21) listener).changeFpsRange(fpsRange);
        }
    }

    /*
     * Overlays
     */

    /**
     * Image overlays, drawn in list order over the video; null or empty for none.
     */
    public void setOverlays(List<SurfaceImageBitmap> overlays) {
        // The list is copied so later changes by the caller do not reach the drawing thread; null
        // stays null and means no overlays.
        mOverlays = overlays == null ? null : new ArrayList<>(overlays);
        VideoListener listener = mVideoListener;
        if (listener != null) {
            listener.setOverlays(mOverlays);
        }
    }

    /**
     * Whether the preview shows the image and web overlays as well (the stream always has them),
     * from the next capture start.
     */
    public void setPreviewOverlays(boolean show) {
        mPreviewOverlays = show;
    }

    /**
     * A web page drawn over the video at the stream's size.
     */
    public void addWebOverlay(String url) {
        // The saved list keeps each URL once for replay on the next start, but every call is still
        // forwarded to a running listener.
        if (!mWebOverlays.contains(url)) {
            mWebOverlays.add(url);
        }
        VideoListener listener = mVideoListener;
        if (listener != null) {
            listener.addWebOverlay(url);
        }
    }

    public void removeWebOverlay(String url) {
        // Removed from the saved list too, so the next start does not bring the page back.
        mWebOverlays.remove(url);
        VideoListener listener = mVideoListener;
        if (listener != null) {
            listener.removeWebOverlay(url);
        }
    }

    /*
     * Orientation and preview
     */

    /**
     * @param videoOrientation one of Orientations
     * @param displayRotation  the display's Surface.ROTATION_* (Display.getRotation())
     */
    public void setRotation(int videoOrientation, int displayRotation) {
        mVideoOrientation = videoOrientation;
        // Maps the Surface constants to degrees, for example ROTATION_270 to 270. Any other value,
        // ROTATION_0 included, gives 0.
        switch (displayRotation) {
            case Surface.ROTATION_90:
                mDisplayOrientation = 90;
                break;
            case Surface.ROTATION_180:
                mDisplayOrientation = 180;
                break;
            case Surface.ROTATION_270:
                mDisplayOrientation = 270;
                break;
            default:
                mDisplayOrientation = 0;
                break;
        }
        VideoListener listener = mVideoListener;
        if (listener != null) {
            listener.setRotation(mVideoOrientation, mDisplayOrientation);
        }
    }

    /**
     * Shows the preview on surface again (after detachPreview).
     */
    public void attachPreview(final Surface surface, final Size surfaceSize) {
        // Saved first so a later start also uses this surface when no listener runs now.
        mSurface = surface;
        mSurfaceSize = surfaceSize;
        final VideoListener listener = mVideoListener;
        if (listener != null) {
            runOnGlThread(listener, () -> listener.resumePreview(surface, surfaceSize));
        }
    }

    /**
     * Stops drawing to the preview surface; returns once the surface is let go, so it may be
     * destroyed.
     */
    public void detachPreview() {
        // Cleared first so a capture started after this does not draw to a surface that may be
        // destroyed.
        mSurface = null;
        mSurfaceSize = null;
        final VideoListener listener = mVideoListener;
        if (listener != null) {
            runOnGlThread(listener, listener::shutdownPreview);
        }
    }

    public void setSurfaceSize(Size surfaceSize) {
        mSurfaceSize = surfaceSize;
        VideoListener listener = mVideoListener;
        // A listener with no display surface is not updated; attachPreview later passes the size
        // together with the surface.
        if (listener != null && listener.mDisplaySurface != null) {
            listener.mSurfaceSize = surfaceSize;
        }
    }

    /**
     * Runs on the listener's drawing thread and waits (at most a second) for it.
     */
    private static void runOnGlThread(VideoListener listener, Runnable task) {
        // With no GL handler, or when already on its looper, the task runs inline; posting and
        // waiting from the GL thread itself would stall it for the full timeout.
        Handler handler = listener.mGlHandler;
        if (handler == null || handler.getLooper() == Looper.myLooper()) {
            task.run();
            return;
        }
        CountDownLatch done = new CountDownLatch(1);
        handler.post(() -> {
            try {
                task.run();
            } finally {
                done.countDown();
            }
        });
        try {
            // After one second the caller goes on even if the task has not run yet. An interrupt
            // ends the wait early and the thread's interrupted flag is set again.
            done.await(1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /*
     * Snapshot
     */

    /**
     * Writes the next frame to uri (a file or content Uri); onSnapshotStateChanged reports
     * STOPPED with uri and saveMethod once it is saved, or FAILED.
     *
     * @param fromStream the stream's frame with its overlays, rather than the preview's
     */
    public void takeSnapshot(Uri uri, SaveMethod saveMethod, Bitmap.CompressFormat format, int quality,
                             boolean fromStream) {
        VideoListener listener = mVideoListener;
        if (listener != null) {
            listener.takeSnapshot(new VideoListener.SnapshotRequest(uri, saveMethod, format, quality), fromStream);
        }
    }

    /*
     * Encoder
     */
    @Override
    public void requestSyncFrame() {
        VideoListener listener = mVideoListener;
        // The stream and recording encoders both get the request; the NDI preview encoder is not
        // asked.
        VideoEncoder encoder = listener != null ? listener.mEncoder : null;
        if (encoder != null) {
            encoder.requestKeyFrame();
        }
        VideoEncoder recordEncoder = listener != null ? listener.mRecordEncoder : null;
        if (recordEncoder != null) {
            recordEncoder.requestKeyFrame();
        }
    }

    @Override
    public float getFps() {
        // Measured on the stream buffer, so it counts encoded frames that reach the stream and not
        // camera frames.
        return mStreamBuffer.getFps();
    }

    /**
     * The video's MIME type; null without video (audio only).
     */
    @Override
    public String getVideoCodecType() {
        return mVideoConfig != null ? mVideoConfig.type : null;
    }

    @Override
    public void changeBitRate(int bitRate) {
        // The value is stored in the configuration so the next start's encoder uses it, and it
        // goes to the running stream encoder now; the recording encoder keeps its rate.
        mVideoConfig.bitRate = bitRate;
        VideoListener listener = mVideoListener;
        VideoEncoder encoder = listener != null ? listener.mEncoder : null;
        if (encoder != null) {
            encoder.setBitRate(bitRate);
        }
    }

    @Override
    public void setPreciseTime(Date date) {
        // Stored for the next start, and passed at once to a running listener's SEI generator if
        // it has one.
        mPreciseTime = date;
        VideoListener listener = mVideoListener;
        if (listener != null && listener.mSeiGenerator != null) {
            listener.mSeiGenerator.setPreciseTime(date);
        }
    }
}
