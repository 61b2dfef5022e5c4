/*
 * Drives one Camera1 device into the shared GL pipeline. start builds the encoder EGL, the camera
 * output target, the preview and the presentations, then queues the camera open on the camera
 * thread. Public methods change fields under mCaptureConfigurationLock and post the actual Camera
 * calls to mCameraHandler, so those calls always run on one thread in posting order. Torch, zoom
 * and focus changes only edit fields, and updateParameters then reapplies the whole parameter set
 * through applyParameters. flip closes the current camera, starts a frame timer and reopens it,
 * and release sets mShuttingDown first so queued opens return without touching the camera.
 */
package com.dorsara.libstream;

import android.content.Context;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.util.Log;

import com.dorsara.libstream.gles.EglCore;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Single-camera listener on the old android.hardware.Camera API, for devices or settings that do
 * not use Camera2. Camera ids are the Camera1 indexes as strings ("0", "1"...). The camera previews
 * into the SurfaceTexture of VideoListenerSingleCam, which draws each frame.
 */
@SuppressWarnings("deprecation")
class VideoListenerSingleCam16 extends VideoListenerSingleCam {
    private static final String TAG = "VideoListenerGLES16";

    /**
     * Guards every field below; it is taken both by caller threads and by tasks running on the
     * camera thread.
     */
    private final Object mCaptureConfigurationLock = new Object();
    private Camera mCamera;
    private final Camera.CameraInfo mCameraInfo = new Camera.CameraInfo();
    /**
     * Set once by release and never cleared; a posted open checks it and returns instead of
     * opening a camera that would never be closed.
     */
    private boolean mShuttingDown;
    /**
     * True from a flip between two cameras until the new camera's preview starts; while it is
     * true, onFrameAvailable leaves the black-frame timer running.
     */
    private boolean mCameraSwitching;
    private boolean mTorchOn;
    private boolean mFlashAvailable;
    private boolean mZoomSupported;
    private List<Integer> mZoomRatios;
    /**
     * Zoom as a multiplier, where 1 means no zoom; zoomIndex turns it into a Camera1 zoom step.
     */
    private float mZoomScaleFactor = 1f;
    /**
     * Lens setup for each camera id, restored when flipping back to that id; the key is "" when no
     * camera was selected.
     */
    private final Map<String, FocusMode> mSavedLensSetup = new HashMap<>();

    VideoListenerSingleCam16(StreamBuffer streamBuffer,
                             Streamer.Listener streamStateListener,
                             Streamer.RenderListener renderListener) {
        super(streamBuffer, streamStateListener, renderListener);
    }

    @Override
    void start(Context context, String cameraId, String physicalCameraId, VideoEncoder videoEncoder) {
        if (context == null) {
            throw new IllegalArgumentException();
        } else if (videoEncoder == null || videoEncoder.getEncoder() == null) {
            throw new IllegalArgumentException();
        }
        // The lock is held for the whole setup, so flip and release cannot run in between the
        // steps.
        synchronized (mCaptureConfigurationLock) {
            try {
                startCameraThread();
                mContext = context;
                setEncoder(videoEncoder);
                mEglCore = new EglCore(null, EglCore.FLAG_RECORDABLE);
                openEncoderEgl();
                createCameraOutputTarget();
                openPreview(mSurface);
                openPresentations();
                // Camera1 has no physical cameras.
                mPhysicalCameraId = null;
                // openCamera only queues the open, so false means the id is not in
                // mFlipCameraInfo; the thrown exception falls into the catch below and sets
                // FAILED.
                if (!openCamera(cameraId)) {
                    throw new Exception("failed to open camera#" + cameraId);
                }
            } catch (Exception e) {
                Loge(Log.getStackTraceString(e));
                // Encoder codec failures are reported as ENCODER_FAIL, and every other failure as
                // FAILED.
                setVideoCaptureState(e instanceof MediaCodec.CodecException ?
                        Streamer.CaptureState.ENCODER_FAIL : Streamer.CaptureState.FAILED);
            }
        }
    }

    /**
     * Queues the open on the camera thread; false when the camera is not in the flip list.
     */
    private boolean openCamera(final String cameraId) {
        // Reset first so that an unknown id leaves mInfo null, which isCaptureInactive treats as
        // capture not started.
        mInfo = null;
        for (VideoListener.FlipCameraInfo info : mFlipCameraInfo) {
            if (Objects.equals(info.cameraId, cameraId)) {
                mInfo = info;
                break;
            }
        }
        if (mInfo == null) {
            Loge("Camera info not found");
            return false;
        }
        mCameraId = cameraId;
        // The open runs later on the camera thread, and release or a pause may happen before then,
        // so the task checks both flags again under the lock.
        mCameraHandler.post(() -> {
            synchronized (mCaptureConfigurationLock) {
                if (mShuttingDown || mIsCameraPaused) {
                    return;
                }
                try {
                    // A non-numeric id throws NumberFormatException, which is a RuntimeException
                    // and so is caught here as well.
                    openCameraLocked(Integer.parseInt(cameraId));
                } catch (RuntimeException e) {
                    Loge(Log.getStackTraceString(e));
                    // Frees a camera that opened but then failed later in the setup.
                    closeCameraLocked();
                    setVideoCaptureState(Streamer.CaptureState.FAILED);
                }
            }
        });
        return true;
    }

    private void openCameraLocked(int id) {
        // Fills mCameraInfo, which the orientation step and isFrontCamera read.
        Camera.getCameraInfo(id, mCameraInfo);
        mCamera = Camera.open(id);
        // Any later camera error marks capture as FAILED.
        mCamera.setErrorCallback((error, camera) -> {
            Loge("camera error " + error);
            setVideoCaptureState(Streamer.CaptureState.FAILED);
        });

        Camera.Parameters params = mCamera.getParameters();
        params.setPreviewSize(mInfo.videoSize.width, mInfo.videoSize.height);
        // Camera1 counts frame rates in thousandths, as does the range CameraRegistry lists.
        if (mInfo.fpsRange != null) {
            List<int[]> ranges = params.getSupportedPreviewFpsRange();
            if (ranges != null) {
                for (int[] range : ranges) {
                    // Only an exact min and max match is used; when no listed range matches, the
                    // camera keeps its default range.
                    if (range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX] == mInfo.fpsRange.fpsMin
                            && range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] == mInfo.fpsRange.fpsMax) {
                        params.setPreviewFpsRange(range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX],
                                range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
                        break;
                    }
                }
            }
        }
        params.setRecordingHint(true);
        List<String> flashModes = params.getSupportedFlashModes();
        // Torch counts as available only if FLASH_MODE_TORCH is listed; otherwise mTorchOn is
        // cleared so a previous camera's torch state is not carried over.
        mFlashAvailable = flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH);
        if (!mFlashAvailable) {
            mTorchOn = false;
        }
        mZoomSupported = params.isZoomSupported();
        mZoomRatios = mZoomSupported ? params.getZoomRatios() : null;
        // Filled into the same params object, so one setParameters call applies both the size/fps
        // settings and the user settings.
        applyParameters(params);
        mCamera.setParameters(params);

        // Frames upright in the device's natural orientation, as Camera2 delivers them, so the
        // drawing code turns them the same way.
        int orientation = mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ?
                (360 - mCameraInfo.orientation % 360) % 360 : mCameraInfo.orientation % 360;
        mCamera.setDisplayOrientation(orientation);
        try {
            mCamera.setPreviewTexture(mCameraTexture);
        } catch (java.io.IOException e) {
            // Wrapped so that the RuntimeException catch in openCamera closes the camera and
            // reports FAILED.
            throw new RuntimeException(e);
        }
        mCamera.startPreview();
        // Clearing both flags lets onFrameAvailable stop the black-frame timer once frames arrive.
        mCameraSwitching = false;
        mIsCameraPaused = false;
    }

    /**
     * FocusMode's Camera1 values, the exposure compensation, torch and zoom, each only where the
     * camera lists it.
     */
    private void applyParameters(Camera.Parameters params) {
        if (contains(params.getSupportedFocusModes(), mFocusMode.focusMode16)) {
            params.setFocusMode(mFocusMode.focusMode16);
        }
        if (contains(params.getSupportedWhiteBalance(), mFocusMode.awbMode16)) {
            params.setWhiteBalance(mFocusMode.awbMode16);
        }
        if (contains(params.getSupportedAntibanding(), mFocusMode.antibandingMode16)) {
            params.setAntibanding(mFocusMode.antibandingMode16);
        }
        int min = params.getMinExposureCompensation();
        int max = params.getMaxExposureCompensation();
        // When the minimum and maximum are both 0, no compensation is set; otherwise the value is
        // clamped, so min -12, max 12 and a value of 20 give 12.
        if (min != 0 || max != 0) {
            params.setExposureCompensation(Math.max(min, Math.min(max, mFocusMode.exposureCompensation)));
        }
        if (mFlashAvailable) {
            params.setFlashMode(mTorchOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        }
        if (mZoomSupported && mZoomRatios != null) {
            params.setZoom(zoomIndex(mZoomScaleFactor));
        }
    }

    private static boolean contains(List<String> list, String value) {
        return list != null && value != null && list.contains(value);
    }

    /**
     * The largest zoom step not above the scale factor (ratios are in hundredths).
     */
    private int zoomIndex(float scaleFactor) {
        // Keeps the last index whose ratio is at or below the target, for example ratios [100,
        // 150, 200, 300] and a factor of 1.8 (180) give index 1; a target below every ratio gives
        // 0.
        int index = 0;
        for (int i = 0; i < mZoomRatios.size(); i++) {
            if (mZoomRatios.get(i) <= Math.round(scaleFactor * 100f)) {
                index = i;
            }
        }
        return index;
    }

    private void updateParameters() {
        // Reads the camera's current parameters and changes only the fields that applyParameters
        // sets, so other settings are kept.
        mCameraHandler.post(() -> {
            synchronized (mCaptureConfigurationLock) {
                // Checked again on the camera thread, because the camera may have been closed
                // after this task was posted.
                if (isCaptureInactive()) return;
                try {
                    Camera.Parameters params = mCamera.getParameters();
                    applyParameters(params);
                    mCamera.setParameters(params);
                } catch (RuntimeException e) {
                    // A rejected setParameters is only logged; the capture state is left as it is.
                    Loge(Log.getStackTraceString(e));
                }
            }
        });
    }

    private void closeCameraLocked() {
        if (mCamera != null) {
            // Cleared first, so errors raised while stopping and releasing no longer set FAILED.
            mCamera.setErrorCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    protected void onFrameAvailable() {
        try {
            if (!mIsCameraPaused && !mCameraSwitching) {
                // Stopped only while a camera is running, not while paused or switching.
                stopBlackFrameTimer();
            }
            if (!isBehindBlackFrame()) {
                draw();
            }
        } catch (Exception e) {
            Loge(Log.getStackTraceString(e));
            setVideoCaptureState(Streamer.CaptureState.FAILED);
        }
    }

    @Override
    void release() {
        synchronized (mCaptureConfigurationLock) {
            try {
                // Set first, so camera tasks that are already queued return without opening
                // anything.
                mShuttingDown = true;
                mFocusLockListener = null;
                closeCameraLocked();
                resetMediaFormat();
                releaseWebViewPresentations();
                releaseEncoder();
                releaseEgl();
                releaseOverlays();
                mContext = null;
            } catch (Exception e) {
                Loge(Log.getStackTraceString(e));
            }
            // Outside the try, so the thread is stopped and STOPPED is reported even when a
            // release step throws.
            stopCameraThread();
            setVideoCaptureState(Streamer.CaptureState.STOPPED);
        }
    }

    @Override
    void flip() {
        synchronized (mCaptureConfigurationLock) {
            if (isCaptureInactive()) return;
            doFlip();
        }
    }

    /**
     * A null or empty id pauses the camera (closed, black frames follow); a listed id closes the
     * current camera and opens that one with its own zoom and lens setup.
     */
    @Override
    void flip(String cameraId, String physicalCameraId) {
        synchronized (mCaptureConfigurationLock) {
            if (mShuttingDown || mCameraHandler == null) return;
            // One frame timeout per frame per second, rounded up, so 29.97 fps gives 30.
            final int frameTimeout = (int) Math.ceil(mStreamBuffer.getFps());
            // Taken before mCameraId changes; it decides below whether a camera needs closing
            // first.
            final boolean cameraIsNotSelected = (mCameraId == null) || mCameraId.isEmpty();
            if (cameraId == null || cameraId.isEmpty()) {
                mIsCameraPaused = true;
                mCameraId = cameraId;
                mCameraHandler.post(() -> {
                    synchronized (mCaptureConfigurationLock) {
                        closeCameraLocked();
                    }
                });
                startFrameTimer(frameTimeout);
                return;
            }
            boolean cameraFound = false;
            for (VideoListener.FlipCameraInfo info : mFlipCameraInfo) {
                if (Objects.equals(info.cameraId, cameraId)) {
                    cameraFound = true;
                    break;
                }
            }
            // An id that is not listed is ignored, and the current camera keeps running.
            if (!cameraFound) return;

            // Saves a copy of the outgoing camera's setup before mFocusMode is overwritten with
            // the incoming one's.
            mSavedLensSetup.put(mCameraId == null ? "" : mCameraId, new FocusMode(mFocusMode));
            // The zoom is looked up under the same key that zoomTo stores, with a null physical
            // id; a camera never zoomed starts at 1.
            Float zoom = mSavedZoom.get(VideoListener.FlipCameraInfo.uuid(cameraId, null));
            mZoomScaleFactor = zoom != null ? zoom : 1f;
            FocusMode saved = mSavedLensSetup.get(cameraId);
            if (saved != null) {
                mFocusMode.focusMode16 = saved.focusMode16;
                mFocusMode.awbMode16 = saved.awbMode16;
                mFocusMode.antibandingMode16 = saved.antibandingMode16;
                mFocusMode.exposureCompensation = saved.exposureCompensation;
            }
            mIsCameraPaused = false;
            // When no camera was selected, there is nothing to close and no switch to wait for.
            if (!cameraIsNotSelected) {
                mCameraSwitching = true;
                // Posted before openCamera posts the open, so on the same handler thread the old
                // camera is released before the new one opens.
                mCameraHandler.post(() -> {
                    synchronized (mCaptureConfigurationLock) {
                        closeCameraLocked();
                    }
                });
                startFrameTimer(frameTimeout);
            }
            if (!openCamera(cameraId)) {
                setVideoCaptureState(Streamer.CaptureState.FAILED);
            }
        }
    }

    @Override
    void toggleTorch() {
        synchronized (mCaptureConfigurationLock) {
            if (isCaptureInactive() || !mFlashAvailable) return;
            // Only the field changes here; updateParameters sends the new flash mode to the
            // camera.
            mTorchOn = !mTorchOn;
            updateParameters();
        }
    }

    @Override
    boolean isTorchOn() {
        synchronized (mCaptureConfigurationLock) {
            return !isCaptureInactive() && mFlashAvailable && mTorchOn;
        }
    }

    @Override
    boolean isZoomSupported() {
        // Needs more than one ratio, because a single ratio allows no zoom steps.
        return mZoomSupported && mZoomRatios != null && mZoomRatios.size() > 1;
    }

    @Override
    float getMaxZoom() {
        // The last ratio is in hundredths, so 400 gives a maximum zoom of 4.0.
        return isZoomSupported() ? mZoomRatios.get(mZoomRatios.size() - 1) / 100f : 1f;
    }

    @Override
    float getZoom() {
        return mZoomScaleFactor;
    }

    @Override
    float getZoom(String cameraId, String physicalCameraId) {
        Float zoom = mSavedZoom.get(VideoListener.FlipCameraInfo.uuid(cameraId, physicalCameraId));
        return zoom != null ? zoom : 1f;
    }

    /**
     * Values outside 1..max zoom are ignored, as in the Camera2 listener.
     */
    @Override
    void zoomTo(float scaleFactor) {
        synchronized (mCaptureConfigurationLock) {
            if (isCaptureInactive() || !isZoomSupported()) return;
            // An unchanged factor is skipped, which avoids posting a redundant parameter update.
            if (scaleFactor < 1f || scaleFactor > getMaxZoom() || scaleFactor == mZoomScaleFactor) return;
            mZoomScaleFactor = scaleFactor;
            // Stored under the same key that flip reads, so this zoom comes back after flipping
            // away and back.
            mSavedZoom.put(VideoListener.FlipCameraInfo.uuid(mCameraId, null), scaleFactor);
            updateParameters();
        }
    }

    @Override
    void focus() {
        synchronized (mCaptureConfigurationLock) {
            if (isCaptureInactive()) return;
            // Stores a copy of what mFocusMode holds now for this camera id, then applies it to
            // the camera.
            mSavedLensSetup.put(mCameraId, new FocusMode(mFocusMode));
            updateParameters();
        }
    }

    @Override
    protected boolean isFrontCamera() {
        return mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    private boolean isCaptureInactive() {
        if (mShuttingDown || mCameraHandler == null || mCamera == null || mInfo == null) {
            // Silent during shutdown, where an inactive camera is expected.
            if (!mShuttingDown) {
                Loge("Video capture not started");
            }
            return true;
        }
        return false;
    }
}
