/*
 * Runs one Camera2 device into a surface built on the camera SurfaceTexture, and draws each frame
 * that arrives in onFrameAvailable. start sets up EGL and the output surfaces, then openCamera
 * posts an asynchronous open to the camera thread. onOpened creates a one-output session,
 * onConfigured records it, and onReady builds and submits the repeating record request. Torch,
 * focus, frame-rate and caller-supplied requests take effect by stopping the repeating request so
 * that onReady rebuilds it, while zoom steps change the current request directly. Switching
 * cameras and release close the device on the camera thread, and onClosed then either reopens the
 * selected camera or finishes shutdown.
 */
package com.dorsara.libstream;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.RggbChannelVector;
import android.hardware.camera2.params.SessionConfiguration;
import android.media.MediaCodec;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Handler;
import android.util.ArraySet;
import android.util.Log;
import android.view.Surface;

import androidx.annotation.NonNull;

import com.dorsara.libstream.gles.EglCore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Implements ZoomListener so that each step of mZoomAnimation comes back through zoomStep as a new
 * crop rectangle to submit.
 */
class VideoListenerSingleCam21 extends VideoListenerSingleCam implements ZoomAnimationCam2.ZoomListener {
    private final static String TAG = "VideoListenerGLES21";
    /**
     * Holds the flash, sensor and zoom limits of the currently opened camera, refilled by
     * openCamera on every open or reopen.
     */
    private final Camera2Characteristics mCharacteristics = new Camera2Characteristics();
    private CameraDevice mCamera2;
    private CameraCaptureSession mCaptureSession;
    private Surface mCameraOutputSurface;
    /**
     * Set only by release and never cleared, so once it is true the state callbacks close a newly
     * opened device and turn onClosed into final shutdown.
     */
    private boolean mShuttingDown;

    /**
     * Only ever OFF or TORCH, and it is forced back to OFF whenever the camera being opened
     * reports no flash.
     */
    private int mFlashMode = CameraMetadata.FLASH_MODE_OFF;
    /**
     * Current zoom factor, where 1 means no crop; it is reset or restored per camera in flip and
     * kept in mSavedZoom by zoomTo.
     */
    private float mZoomScaleFactor = 1f;

    /**
     * Per-camera snapshots of mFocusMode keyed by FlipCameraInfo uuid, seeded in
     * setFlipCameraInfo, updated by focus and copied back by restoreLensSetup on a switch.
     */
    private final Map<String, FocusMode> mSavedLensSetup = new HashMap<>();
    private final ZoomAnimationCam2 mZoomAnimation = new ZoomAnimationCam2(this);

    /**
     * Builder behind the running repeating request; zoomStep edits it in place and resubmits it.
     */
    private CaptureRequest.Builder mBuilder;
    /**
     * One-shot builder from a caller, stored by setRepeatingRequest(builder) and used once by the
     * next onReady instead of a freshly built request.
     */
    private CaptureRequest.Builder mCustomBuilder;
    /**
     * True between a camera switch or focus change and the next onReady; while set, zoom steps are
     * dropped and the black-frame timer is not stopped.
     */
    private boolean mCameraSwitching;

    VideoListenerSingleCam21(StreamBuffer streamBuffer,
                             Streamer.Listener streamStateListener,
                             Streamer.RenderListener renderListener) {
        super(streamBuffer, streamStateListener, renderListener);
    }

    /**
     * Guards camera, session and builder state against the caller thread and the camera-thread
     * callbacks.
     */
    private final Object mCaptureConfigurationLock = new Object();

    @Override
    void start(Context context, String cameraId, String physicalCameraId, VideoEncoder videoEncoder) {
        // Both the context and an encoder with an underlying codec are required before any thread
        // or EGL state is created.
        if (context == null) {
            throw new IllegalArgumentException();
        } else if (videoEncoder == null || videoEncoder.getEncoder() == null) {
            throw new IllegalArgumentException();
        }
        synchronized (mCaptureConfigurationLock) {
            try {
                // Start up the camera thread.
                startCameraThread();
                mContext = context;
                setEncoder(videoEncoder);

                // The EGL context must exist before the encoder, camera and preview surfaces below
                // are created on it.
                mEglCore = new EglCore(null, EglCore.FLAG_RECORDABLE);

                openEncoderEgl();
                createCameraOutputTarget();
                openPreview(mSurface);
                openPresentations();

                // Set before openCamera because its FlipCameraInfo lookup and characteristics key
                // both use the physical id.
                mPhysicalCameraId = physicalCameraId;
                if (!openCamera(mContext, cameraId)) {
                    Loge("failed to open camera");
                    throw new Exception();
                }
            } catch (Exception e) {
                Loge(Log.getStackTraceString(e));
                // A codec exception is reported as an encoder failure; every other failure in
                // setup, including a failed openCamera, is reported as FAILED.
                setVideoCaptureState(e instanceof MediaCodec.CodecException ? Streamer.CaptureState.ENCODER_FAIL : Streamer.CaptureState.FAILED);
            }
        }
    }

    @Override
    protected void createCameraOutputTarget() {
        super.createCameraOutputTarget();
        // Wraps the camera texture in a Surface; this is the only output target of every capture
        // session and capture request.
        mCameraOutputSurface = new Surface(mCameraTexture);
    }

    private boolean openCamera(Context context, String cameraId) {
        Logd("open camera#" + cameraId + "[" + mPhysicalCameraId + "]");
        /*
         * find flip parameters for this camera and size the camera texture
         */
        mInfo = null;
        // Matches on the combined uuid of logical and physical id, so the same logical camera with
        // another physical id is a separate entry.
        for (VideoListener.FlipCameraInfo info: mFlipCameraInfo) {
            if (info.uuid().equals(VideoListener.FlipCameraInfo.uuid(cameraId, mPhysicalCameraId))) {
                mInfo = info;
                break;
            }
        }
        if (mInfo == null) {
            Loge("Camera info not found");
            return false;
        }
        mCameraId = cameraId;
        // Sizes the texture buffers to the configured video size, for example 1280 by 720, so
        // camera frames arrive at encoding resolution.
        mCameraTexture.setDefaultBufferSize(mInfo.videoSize.width, mInfo.videoSize.height);

        try {
            final CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(mCameraId);

            mCharacteristics.readCharacteristics(characteristics,
                    VideoListener.FlipCameraInfo.uuid(mCameraId, mPhysicalCameraId));

            // The torch cannot stay on for a camera without a flash, so the mode is cleared before
            // the first request is built.
            if (!mCharacteristics.isFlashAvailable()) {
                mFlashMode = CameraMetadata.FLASH_MODE_OFF;
            }
            mZoomAnimation.setSensorSize(mCharacteristics.getSensor());

            // The device is opened on the camera thread so that its state callbacks also run
            // there.
            mCameraHandler.post(() -> {
                synchronized (mCaptureConfigurationLock) {
                    try {
                        // A device that is still open (a close not yet run, for example) makes
                        // this open fail instead of replacing it.
                        if (mCamera2 == null) {
                            /*
                             * Open camera!
                             */
                            manager.openCamera(mCameraId, mCameraStateCallback, 
                                    mCameraHandler);
                        } else {
                            Loge("Camera already opened");
                            setVideoCaptureState(Streamer.CaptureState.FAILED);
                        }
                    } catch (CameraAccessException | IllegalArgumentException | SecurityException e) {
                        Loge(Log.getStackTraceString(e));
                        setVideoCaptureState(Streamer.CaptureState.FAILED);
                    }
                }
            });
            // True only means the open was posted; a later failure is reported through the capture
            // state, not through this return value.
            return true;
        } catch (CameraAccessException | IllegalArgumentException e) {
            Loge(Log.getStackTraceString(e));
        }

        return false;
    }

    @Override
    protected void onFrameAvailable() {
        try {
            // Frames that arrive while paused or mid-switch leave the black-frame timer running.
            if (!mIsCameraPaused && !mCameraSwitching) {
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
    protected void releaseEgl() {
        // The camera output surface is released before the EGL teardown in the superclass.
        if (mCameraOutputSurface != null) {
            mCameraOutputSurface.release();
            mCameraOutputSurface = null;
        }
        super.releaseEgl();
    }

    private void setRepeatingRequest() {
        // Returns without a request while shutting down or while no device, session or camera info
        // exists.
        if (isCaptureInactive()) return; // close in progress

        try {
            // A caller-supplied builder gets the output target here, is submitted unchanged, and
            // becomes mBuilder so later zoom steps modify it.
            if (mCustomBuilder != null) {
                mCustomBuilder.addTarget(mCameraOutputSurface);
                mCaptureSession.setRepeatingRequest(mCustomBuilder.build(), mCaptureCallback, mCameraHandler);
                mBuilder = mCustomBuilder;
                mCustomBuilder = null;
                return;
            }

            // From Android Q on, a physical id makes the request carry per-physical-camera
            // settings for that id; otherwise a plain record template is used.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                mBuilder = mCamera2.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            } else {
                if (mPhysicalCameraId == null) {
                    mBuilder = mCamera2.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
                } else {
                    Set<String> physicalCameraSettings = new ArraySet<>();
                    physicalCameraSettings.add(mPhysicalCameraId);
                    mBuilder = mCamera2.createCaptureRequest(CameraDevice.TEMPLATE_RECORD, physicalCameraSettings);
                }
            }
            mBuilder.addTarget(mCameraOutputSurface);

            // Applies the current lens settings, the camera's frame-rate range and the flash mode
            // to the new builder.
            mCharacteristics.prepareCaptureRequest(mBuilder, mFocusMode, mInfo.fpsRange, mFlashMode);
            // Crops only when the sensor is known, the camera can zoom and the factor is above 1;
            // for example a factor of 2 on a camera with max zoom 4 sets the animation to 2 and
            // uses its current rectangle.
            if ((mCharacteristics.getSensor() != null) && (mCharacteristics.getMaxZoom() > 1f) &&
                    (mZoomScaleFactor > 1f)) {
                mZoomAnimation.setZoom(mZoomScaleFactor);
                mBuilder.set(CaptureRequest.SCALER_CROP_REGION, mZoomAnimation.getCurrentRect());
            }

            mCaptureSession.setRepeatingRequest(mBuilder.build(), mCaptureCallback, mCameraHandler);
        } catch (CameraAccessException | IllegalArgumentException | IllegalStateException e) {
            Loge(Log.getStackTraceString(e));
            setVideoCaptureState(Streamer.CaptureState.FAILED);
        }
    }

    /**
     * Tears down under the lock in a fixed order: session first, then presentations, encoder, EGL
     * and overlays, and the device last on the camera thread.
     */
    void release() {
        synchronized (mCaptureConfigurationLock) {
            try {
                mShuttingDown = true;
                mFocusLockListener = null;
                mZoomAnimation.stop();
                mBuilder = null;
                mCustomBuilder = null;

                resetMediaFormat();
                CameraCaptureSession session = mCaptureSession;
                // The field is cleared before aborting so a late onReady for this session sees a
                // mismatch and skips.
                mCaptureSession = null;
                abortCaptureSession(session);
                releaseWebViewPresentations();
                releaseEncoder();
                releaseEgl();
                releaseOverlays();
                mContext = null;

                // With an open device the STOPPED state is set later by onClosed, which also stops
                // the camera thread; without one it is set here at once.
                if ((mCamera2 != null) && (mCameraHandler != null) && (mCameraThread != null)) {
                    /*
                    close camera on mCameraThread
                     */
                    mCameraHandler.post(mCloseCameraRunnable);
                } else {
                    setVideoCaptureState(Streamer.CaptureState.STOPPED);
                }
            } catch (Exception e) {
                Loge(Log.getStackTraceString(e));
                setVideoCaptureState(Streamer.CaptureState.STOPPED);
            }
        }
    }

    /**
     * Aborts pending captures and closes the session, logging failures so teardown can go on.
     */
    private synchronized void abortCaptureSession(CameraCaptureSession session) {
        Logd("abortCaptureSession");
        if (session != null) {
            try {
                session.abortCaptures();
                session.close();
            } catch (CameraAccessException | IllegalStateException e) {
                Loge(Log.getStackTraceString(e));
            }
            Logd("abortCaptureSession done");
        }
    }

    void flip() {
        synchronized (mCaptureConfigurationLock) {
            // Returns when the session is not running; otherwise doFlip runs under the lock.
            if (isCaptureInactive()) return; // close in progress

            doFlip();
        }
    }

    void flip(String cameraId, String physicalCameraId) {
        // Timeout measured in frames, one second's worth rounded up: 30 fps gives 30, 29.97 fps
        // also gives 30.
        final int frameTimeout = (int) Math.ceil(mStreamBuffer.getFps());
        final boolean cameraIsNotSelected = (mCameraId == null) || mCameraId.isEmpty();
        final boolean noCameraGiven = (cameraId == null) || cameraId.isEmpty();
        boolean cameraFound = false;
        // An empty or null camera id pauses capture and counts as found, so the ids below are
        // cleared.
        if (noCameraGiven) {
            // no camera given: pause capture
            mIsCameraPaused = true;
            cameraFound = true;
        } else {
            // Only a camera listed in mFlipCameraInfo is accepted; an unknown pair leaves the
            // state unchanged.
            for (VideoListener.FlipCameraInfo info : mFlipCameraInfo) {
                if (Objects.equals(info.cameraId, cameraId) &&
                        Objects.equals(info.physicalCameraId, physicalCameraId)) {
                    cameraFound = true;
                    break;
                }
            }
        }
        if (cameraFound) {
            mCameraId = cameraId;
            mPhysicalCameraId = physicalCameraId;
            // Each camera starts at zoom 1 unless a factor was saved for its uuid.
            mZoomScaleFactor = 1f;
            String uuid = VideoListener.FlipCameraInfo.uuid(cameraId, physicalCameraId);
            if (mSavedZoom.containsKey(uuid)) {
                mZoomScaleFactor = mSavedZoom.get(uuid);
            }
            mZoomAnimation.setZoom(mZoomScaleFactor);
            restoreLensSetup(uuid);
            // With no camera open before, for example after a pause, the camera is opened
            // directly; otherwise the current one is closed and onClosed reopens the new id.
            if (cameraIsNotSelected) {
                resumeCamera();
            } else {
                flipCamera();
                startFrameTimer(frameTimeout);
            }
        }
    }

    /**
     * Copies the saved settings into mFocusMode field by field, so the stored snapshot is never
     * shared with the live object.
     */
    private void restoreLensSetup(String uuid) {
        final FocusMode savedLensSetup = mSavedLensSetup.get(uuid);
        if (savedLensSetup == null) return;
        mFocusMode.aeMode = savedLensSetup.aeMode;
        mFocusMode.sensorExposureTime = savedLensSetup.sensorExposureTime;
        mFocusMode.sensorFrameDuration = savedLensSetup.sensorFrameDuration;
        mFocusMode.sensorSensitivity = savedLensSetup.sensorSensitivity;
        mFocusMode.exposureCompensation = savedLensSetup.exposureCompensation;
        mFocusMode.awbMode = savedLensSetup.awbMode;
        // Gains are nullable (no manual white balance yet), as Camera2Characteristics treats them.
        mFocusMode.colorCorrectionGains = savedLensSetup.colorCorrectionGains == null ? null : new RggbChannelVector(
                savedLensSetup.colorCorrectionGains.getRed(),
                savedLensSetup.colorCorrectionGains.getGreenEven(),
                savedLensSetup.colorCorrectionGains.getGreenOdd(),
                savedLensSetup.colorCorrectionGains.getBlue());
        mFocusMode.focusMode = savedLensSetup.focusMode;
        mFocusMode.focusDistance = savedLensSetup.focusDistance;
        mFocusMode.antibandingMode = savedLensSetup.antibandingMode;
        mFocusMode.noiseReductionMode = savedLensSetup.noiseReductionMode;
        mFocusMode.opticalStabilizationMode = savedLensSetup.opticalStabilizationMode;
        mFocusMode.videoStabilizationMode = savedLensSetup.videoStabilizationMode;
    }

    /**
     * Marks the switch, detaches and aborts the session, and posts the close; onClosed then
     * reopens mCameraId unless capture was paused.
     */
    private void flipCamera() {
        mCameraSwitching = true;
        CameraCaptureSession session = mCaptureSession;
        mCaptureSession = null;
        abortCaptureSession(session);
        /*
        close camera on mCameraThread
         */
        mCameraHandler.post(mCloseCameraRunnable);
    }

    /**
     * Reports FAILED itself because no caller checks the result of openCamera here.
     */
    private void resumeCamera() {
        if (!openCamera(mContext, mCameraId)) {
            Loge("failed to open camera");
            setVideoCaptureState(Streamer.CaptureState.FAILED);
        }
    }

    /**
     * Closes and clears the device under the lock; the camera then calls onClosed, which decides
     * between reopening and shutdown.
     */
    private final Runnable mCloseCameraRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (mCaptureConfigurationLock) {
                if (mCamera2 != null) {
                    mCamera2.close();
                }
                mCamera2 = null;
                Logd("mCloseCameraRunnable done");
            }
        }
    };

    void toggleTorch() {
        synchronized (mCaptureConfigurationLock) {
            if (isCaptureInactive()) return;

            // Without a flash the call does nothing and the mode stays OFF.
            if (mCharacteristics.isFlashAvailable()) {
                if (mFlashMode == CameraMetadata.FLASH_MODE_OFF) {
                    mFlashMode = CameraMetadata.FLASH_MODE_TORCH;
                } else {
                    mFlashMode = CameraMetadata.FLASH_MODE_OFF;
                }
                try {
                    // Stopping the repeating request leads to onReady, which rebuilds the request
                    // with the new flash mode.
                    mCaptureSession.stopRepeating();
                } catch (CameraAccessException | IllegalStateException e) {
                    Loge(Log.getStackTraceString(e));
                }
            }
        }
    }

    boolean isTorchOn() {
        synchronized (mCaptureConfigurationLock) {
            if (isCaptureInactive()) return false;
            // Reports on only when the camera has a flash and the stored mode is TORCH.
            return (mCharacteristics.isFlashAvailable()) && (mFlashMode == CameraMetadata.FLASH_MODE_TORCH);
        }
    }

    void zoomTo(float scaleFactor) {
        // Unlike the other controls, this check and the updates below run without the
        // configuration lock.
        if (isCaptureInactive()) return;

        // Accepts factors from 1 to the camera maximum inclusive, for example 1 to 4; values
        // outside that range and cameras without zoom are ignored.
        if ((mCharacteristics.getMaxZoom() > 1f) &&
                (scaleFactor >= 1f) && (scaleFactor <= mCharacteristics.getMaxZoom())) {
            if (scaleFactor != mZoomScaleFactor) {
                mZoomAnimation.start(scaleFactor);
                mZoomScaleFactor = scaleFactor;
                // Saved per camera uuid so a later flip back to this camera restores the factor.
                mSavedZoom.put(VideoListener.FlipCameraInfo.uuid(mCameraId, mPhysicalCameraId), mZoomScaleFactor);
            }
        }
    }

    @Override
    public void zoomStep(Rect cropRegion) {
        synchronized (mCaptureConfigurationLock) {
            // Steps are dropped during a switch, because the builder and session are being
            // replaced.
            if (isCaptureInactive() || mCameraSwitching) return; // close in progress

            try {
                if (mBuilder != null) {
                    mBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);
                    mCaptureSession.setRepeatingRequest(mBuilder.build(), mCaptureCallback, mCameraHandler);
                }
            } catch (CameraAccessException | IllegalStateException e) {
                Loge(Log.getStackTraceString(e));
                setVideoCaptureState(Streamer.CaptureState.FAILED);
            }
        }
    }

    boolean isZoomSupported() {
        return mCharacteristics.getMaxZoom() > 1f;
    }

    float getMaxZoom() {
        return mCharacteristics.getMaxZoom();
    }

    float getZoom() {
        return mZoomScaleFactor; // scale factor
    }

    /**
     * Returns the factor saved for that camera pair, or 1 when none was saved.
     */
    float getZoom(String cameraId, String physicalCameraId) {
        String uuid = VideoListener.FlipCameraInfo.uuid(cameraId, physicalCameraId);
        if (mSavedZoom.containsKey(uuid)) {
            return mSavedZoom.get(uuid);
        } else return 1f;
    }

    void focus() {
        synchronized (mCaptureConfigurationLock) {
            if (isCaptureInactive()) return; // close in progress

            // The lens setup is saved for the current camera even when a switch is running, so a
            // later restore sees the newest values.
            mSavedLensSetup.put(mInfo.uuid(), new FocusMode(mFocusMode));

            if (mCameraSwitching) return;

            try {
                // Setting the switching flag here suppresses zoom steps until onReady applies the
                // new focus settings.
                mCameraSwitching = true;
                // stopping the repeating request leads to onReady, which rebuilds the request
                mCaptureSession.stopRepeating();
            } catch (CameraAccessException | IllegalStateException e) {
                Loge(Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Returns a fresh record template for the caller to fill, or null when capture is not running
     * or the device rejects it.
     */
    CaptureRequest.Builder createCaptureRequest() {
        synchronized (mCaptureConfigurationLock) {
            if (isCaptureInactive()) return null;

            try {
                return mCamera2.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            } catch (CameraAccessException | IllegalStateException e) {
                return null;
            }
        }
    }

    void setRepeatingRequest(CaptureRequest.Builder builder) {
        synchronized (mCaptureConfigurationLock) {
            // A null builder or an inactive capture leaves the running request unchanged.
            if (isCaptureInactive() || builder == null) return;

            try {
                // The stored builder is taken by the onReady that follows stopRepeating.
                mCustomBuilder = builder;
                mCaptureSession.stopRepeating();
            } catch (CameraAccessException | IllegalStateException e) {
                Loge(Log.getStackTraceString(e));
            }
        }
    }

    public void changeFpsRange(Streamer.FpsRange fpsRange) {
        synchronized (mCaptureConfigurationLock) {
            if (isCaptureInactive()) return; // close in progress

            try {
                // The new range is stored in the camera info, where setRepeatingRequest reads it
                // when onReady rebuilds the request.
                mInfo.fpsRange = fpsRange;
                mCaptureSession.stopRepeating();
            } catch (CameraAccessException | IllegalStateException e) {
                Loge(Log.getStackTraceString(e));
            }
        }
    }

    private final CameraDevice.StateCallback mCameraStateCallback = new CameraDevice.StateCallback() {

        @Override
        public void onOpened(@NonNull CameraDevice cameraDevice) {
            Logd(String.format("onOpened#%s[%s]", mCameraId, mPhysicalCameraId));
            synchronized (mCaptureConfigurationLock) {
                // A device that opens after release has begun is closed at once, so onClosed runs
                // with mShuttingDown set and completes shutdown.
                if (mShuttingDown) {
                    cameraDevice.close();
                    return;
                }
                mCamera2 = cameraDevice;
                try {
                    // Before Android P the session takes a plain surface list; from P on it uses
                    // an OutputConfiguration, and from Q on that output is tied to the physical
                    // camera.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                        List<Surface> outputs = new ArrayList<>();
                        outputs.add(mCameraOutputSurface);
                        mCamera2.createCaptureSession(outputs, mSessionStateCallback, mCameraHandler);
                    } else {
                        OutputConfiguration output = new OutputConfiguration(mCameraOutputSurface);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            output.setPhysicalCameraId(mPhysicalCameraId);
                        }
                        List<OutputConfiguration> outputs = new ArrayList<>();
                        outputs.add(output);
                        SessionConfiguration params = new SessionConfiguration(SessionConfiguration.SESSION_REGULAR,
                                outputs, new HandlerExecutor(mCameraHandler), mSessionStateCallback);
                        mCamera2.createCaptureSession(params);
                    }
                    // Capture counts as resumed once session creation has been requested; a later
                    // configure failure is reported through onConfigureFailed.
                    mIsCameraPaused = false;
                } catch (CameraAccessException | IllegalArgumentException e) {
                    Loge(Log.getStackTraceString(e));
                    setVideoCaptureState(Streamer.CaptureState.FAILED);
                }
            }
        }

        @Override
        public void onClosed(@NonNull CameraDevice cameraDevice) {
            Logd("onClosed#" + mCameraId);
            synchronized (mCaptureConfigurationLock) {
                // On shutdown the close completes release; otherwise an unpaused camera is
                // reopened with the current mCameraId, which is how a camera switch finishes.
                if (mShuttingDown) {
                    setVideoCaptureState(Streamer.CaptureState.STOPPED);
                    stopCameraThread();
                } else if (!mIsCameraPaused) {
                    if (!openCamera(mContext, mCameraId)) {
                        Loge("failed to open camera#" + mCameraId);
                        setVideoCaptureState(Streamer.CaptureState.FAILED);
                    }
                }
            }
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice cameraDevice) {
            Logd("onDisconnected#" + mCameraId);
            synchronized (mCaptureConfigurationLock) {
                // A disconnect is reported as a failure; the device is not closed or reopened
                // here.
                setVideoCaptureState(Streamer.CaptureState.FAILED);
            }
        }

        @Override
        public void onError(@NonNull CameraDevice cameraDevice, int error) {
            Logd("onError, error=" + error);
            synchronized (mCaptureConfigurationLock) {
                setVideoCaptureState(Streamer.CaptureState.FAILED);
            }
        }
    };

    private final CameraCaptureSession.StateCallback mSessionStateCallback = new CameraCaptureSession.StateCallback() {

        @Override
        public void onConfigured(@NonNull CameraCaptureSession session) {
            Logd("onConfigured");
            synchronized (mCaptureConfigurationLock) {
                // Storing the session makes isCaptureInactive false; the request itself is sent
                // from onReady.
                mCaptureSession = session;
            }
        }

        @Override
        public void onReady(@NonNull CameraCaptureSession session) {
            Logd("onReady");
            synchronized (mCaptureConfigurationLock) {
                // onReady from an aborted or replaced session is ignored so it cannot submit a
                // request on a stale session.
                if (mCaptureSession != session) {
                    Logd("onReady: skip");
                    return;
                }
                mCameraSwitching = false;
                // Clearing the switch flag before rebuilding lets zoom steps and the black-frame
                // logic resume with the new request.
                setRepeatingRequest();
            }
        }

        @Override
        public void onConfigureFailed(@NonNull CameraCaptureSession session) {
            Logd("onConfigureFailed");
            synchronized (mCaptureConfigurationLock) {
                setVideoCaptureState(Streamer.CaptureState.FAILED);
            }
        }
    };

    private final CameraCaptureSession.CaptureCallback mCaptureCallback = new CameraCaptureSession.CaptureCallback() {

        @Override
        public void onCaptureCompleted(@NonNull CameraCaptureSession session,
                                       @NonNull CaptureRequest request,
                                       @NonNull TotalCaptureResult result) {
            // The listener is one-shot: the first completed capture is forwarded on the listener's
            // own handler and the field is then cleared.
            if (mFocusLockListener == null) return;

            Handler handler = mFocusLockListener.getHandler();
            if (handler == null) return;

            handler.post(() -> {
                if (mFocusLockListener != null) {
                    mFocusLockListener.onCaptureCompleted(result);
                }

                mFocusLockListener = null;
            });
        }
    };

    protected boolean isFrontCamera() {
        // Any camera not reported as back-facing counts as front here.
        return !mCharacteristics.isLensFacingBack();
    }

    private boolean isCaptureInactive() {
        // Inactive while shutting down, or while the handler, device, session or camera info is
        // missing; the details are logged only outside shutdown.
        if ((mShuttingDown) || (mCameraHandler == null) ||
                (mCamera2 == null) || (mCaptureSession == null) || (mInfo == null)) {
            if (!mShuttingDown) {
                Loge("Video capture not started");
                Loge("mCamera2 is null: " + (mCamera2 == null) +
                        ", mCameraHandler is null: " + (mCameraHandler == null) +
                        ", mCaptureSession is null: " + (mCaptureSession == null) +
                        ", mInfo is null: " + (mInfo == null));
            }
            return true;
        }
        return false;
    }

    protected void setFlipCameraInfo(List<VideoListener.FlipCameraInfo> flipCameraInfo) {
        super.setFlipCameraInfo(flipCameraInfo);
        // Seeds every listed camera with a copy of the current lens settings, replacing any
        // snapshot already stored for the same uuid.
        for (VideoListener.FlipCameraInfo info: mFlipCameraInfo) {
            mSavedLensSetup.put(info.uuid(), new FocusMode(mFocusMode));
        }
    }

}
