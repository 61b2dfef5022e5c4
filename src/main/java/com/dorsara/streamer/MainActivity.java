/*
 * The streamer is built only when the activity is resumed and the preview surface exists,
 * whichever of onResume or surfaceCreated happens second. When a surface is recreated while the
 * streamer is still alive, it is attached again instead of rebuilding the streamer.
 * releaseStreamer cancels overlays, drops mStreamerGL and clears the pause state. mStreamer,
 * mScaleFactor, mFocusMode and mQuickSettings come from MainActivityBase and are shared with it.
 * The saved camera ids let the pause feature return to the same camera, either on resume or when
 * the connections are released.
 */
package com.dorsara.streamer;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.View;

import androidx.core.view.GestureDetectorCompat;

import com.dorsara.libcommon.CameraInfo;
import com.dorsara.libcommon.sntp.SntpUpdater;
import com.dorsara.libstream.FocusMode;
import com.dorsara.libstream.Streamer;
import com.dorsara.libstream.StreamerGL;
import com.dorsara.streamer.cameramanager.CameraListHelper;
import com.dorsara.streamer.log.EventLog;
import com.dorsara.streamer.settingsutils.MediaFileSettings;
import com.dorsara.streamer.settingsutils.Settings;
import com.dorsara.streamer.ui.LensSetup;
import com.dorsara.streamer.ui.QuickSettingsPopup;
import com.dorsara.streamer.ui.SetupHolder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The camera screen: the camera and microphone run in this activity (StreamerGL), from the
 * surface's creation to onPause. It builds the streamer from the settings, the adaptive-bitrate
 * conditioner and the NTP updater, and the quick settings popup once the camera runs; zoom
 * (pinch, keys, popup, PTZ), flip, focus and locks, snapshot and pause act on the streamer.
 */
public class MainActivity extends MainActivityBase {
    /**
     * Tag used for the event log entries written by this class.
     */
    private final String TAG = "MainActivity";

    /** zoom change of one volume or zoom key press */
    private static final float ZOOM_KEY_STEP = 0.2f;

    /**
     * The same object as mStreamer once createStreamer succeeds. It is null before that and after
     * releaseStreamer, and most handlers below return early while it is null.
     */
    protected StreamerGL mStreamerGL;

    /**
     * Non-null only between surfaceCreated and surfaceDestroyed; together with mResumed it decides
     * when createStreamer runs.
     */
    private SurfaceHolder mHolder;
    /**
     * True only between onResume and onPause.
     */
    private boolean mResumed;
    /**
     * The setup from the last createStreamer call. Later code uses it for overlays, flip uuids and
     * the conditioner.
     */
    private StreamerSetup mSetup;
    /**
     * Starts out empty and is replaced by the setup's list on each createStreamer call.
     */
    private List<CameraInfo> mCameraList = new ArrayList<>();
    /**
     * Cleared by releaseStreamer and releaseConnections, so a new streamer or a new broadcast
     * never starts out paused.
     */
    private boolean mPaused;
    /**
     * Captured when the pause starts, so the resume can flip back to the same logical and physical
     * camera.
     */
    private String mPausedCameraId;
    private String mPausedPhysicalCameraId;

    /**
     * The requested zoom is the current one times the pinch factor, held in the camera's range.
     */
    protected class MyScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // For example, a current zoom of 2 and a pinch factor of 1.5 request 3, which zoom
            // then clamps to the camera's range.
            boolean zoomed = zoom(mScaleFactor * detector.getScaleFactor());
            // The popup is updated only when the zoom was actually applied.
            if (zoomed && mQuickSettings != null) {
                mQuickSettings.updateZoom(mScaleFactor);
            }
            return zoomed;
        }
    }

    /**
     * Both detectors see every event, so a pinch is never taken for a tap or the other way round.
     */
    private final View.OnTouchListener mTouchListener = (v, event) -> {
        // Touches are not consumed until a streamer exists and capture has started.
        if (mStreamerGL == null || !isVideoCaptureStarted()) {
            return false;
        }
        boolean scaled = mScaleGestureDetector.onTouchEvent(event);
        boolean tapped = mDetector.onTouchEvent(event);
        // Claiming ACTION_DOWN keeps the rest of the gesture coming to this listener, even when
        // neither detector reacted to the first event.
        return scaled || tapped || event.getActionMasked() == MotionEvent.ACTION_DOWN;
    };

    private final SurfaceHolder.Callback mPreviewHolderCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            mHolder = holder;
            // When the activity is already resumed and has no streamer yet, the new surface is the
            // last missing piece.
            if (mResumed && mStreamer == null) {
                createStreamer();
            } else if (mStreamerGL != null) {
                // A new surface for a streamer that is still alive is attached using the view's
                // current size.
                mStreamerGL.attachPreview(holder.getSurface(), surfaceSize());
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            if (mStreamerGL != null) {
                // Every later size change of the surface is passed on to the streamer.
                mStreamerGL.setSurfaceSize(new Streamer.Size(width, height));
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Returns once the drawing thread has let the surface go.
            if (mStreamerGL != null) {
                mStreamerGL.detachPreview();
            }
            // Cleared so that onResume does not build a streamer while there is no surface.
            mHolder = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The callback drives streamer creation and preview attachment from the surface's
        // lifecycle.
        binding.surfaceView.getHolder().addCallback(mPreviewHolderCallback);
        mScaleGestureDetector = new ScaleGestureDetector(this, new MyScaleListener());
        mDetector = new GestureDetectorCompat(this, new MyGestureListener());
        // The button stays hidden until the camera has started; updateCameraInfo makes it visible.
        binding.btnQuickSettings.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The preferences are read before the orientation is set and before any streamer is built.
        readPreferences();
        setRequestedOrientation(initialOrientation());
        // Set before the check below, so a surface that is already present leads straight to
        // createStreamer.
        mResumed = true;
        if (mHolder != null && mStreamer == null) {
            createStreamer();
        }
    }

    @Override
    protected void onPause() {
        // Cleared first, so a surfaceCreated that arrives after the pause does not build a
        // streamer.
        mResumed = false;
        super.onPause();
        // The button is hidden again and stays hidden until the next capture start.
        binding.btnQuickSettings.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void releaseStreamer() {
        if (mSetup != null) {
            // The overlays are cancelled before the base class releases the streamer.
            mSetup.cancelOverlays();
        }
        super.releaseStreamer();
        mStreamerGL = null;
        // A released streamer cannot be paused, so the flag is cleared along with it.
        mPaused = false;
    }

    /**
     * Uses the view's size at the moment of the call; the size may be zero before the first
     * layout.
     */
    private Streamer.Size surfaceSize() {
        return new Streamer.Size(binding.surfaceView.getWidth(), binding.surfaceView.getHeight());
    }

    /**
     * The cameras of the chosen API, the stream's size and frame rate (those of the concurrent
     * session when one is chosen), the encoders and the lens setup, all from the settings; then
     * the conditioner of the adaptive-bitrate mode, the NTP updater, and both captures.
     */
    private void createStreamer() {
        // Without the permissions nothing is built and the denied dialog is shown instead.
        if (!hasPermissions()) {
            showPermissionsDeniedDialog();
            return;
        }
        mSetup = new StreamerSetup(this);
        mUseCamera2 = mSetup.mUseCamera2;
        mCameraList = mSetup.mCameraList;
        // With no usable camera the streamer stays null, so every handler that checks mStreamerGL
        // does nothing.
        if (mSetup.mActiveCamera == null) {
            showToast(R.string.video_status_fail);
            return;
        }
        mStreamerGL = mSetup.build(this, mHolder != null ? mHolder.getSurface() : null, surfaceSize(), mFullView,
                videoOrientation(), displayRotation(), Streamer.Mode.AUDIO_VIDEO);
        // A null result from build means the encoders could not be set up.
        if (mStreamerGL == null) {
            showToast(R.string.video_status_encoder_fail);
            return;
        }
        mFocusMode = mSetup.mFocusMode;
        // mStreamer is set only after a successful build, so the base class never sees a
        // half-built streamer.
        mStreamer = mStreamerGL;
        // A fresh streamer always starts at 1x and unmuted, and the mute button is reset to match.
        mScaleFactor = 1f;
        mIsMuted = false;
        updateMuteButton(false);

        // The conditioner of the adaptive-bitrate mode; null when the mode is off.
        mConditioner = mSetup.newConditioner();

        // The NTP time goes into the SEI timecode; nothing is asked without a server (SEI off).
        mNtpUpdater = new SntpUpdater(Settings.ntpServer(this));
        mNtpUpdater.setListener(this);
        // sync is called right after the listener is set, so errors from this request reach
        // onNtpError.
        mNtpUpdater.sync();

        // Audio capture is started before video capture.
        startAudioCapture();
        startVideoCapture();

        // The touch listener is attached only once a streamer exists.
        binding.surfaceView.setOnTouchListener(mTouchListener);
        updatePreviewRatio();
        updateZoomRatio();
    }

    /**
     * Told on the updater's own thread; the failure goes to the event log.
     */
    @Override
    public void onNtpError(String message) {
        EventLog.Logd(TAG, "NTP update failed: " + message);
    }

    /**
     * The popup is built once the camera runs, from the cameras and the live lens setup.
     */
    @Override
    public void onVideoCaptureStateChanged(Streamer.CaptureState state) {
        super.onVideoCaptureStateChanged(state);
        // Only the STARTED state, and only while a streamer is alive, rebuilds the camera info and
        // the popup.
        if (state == Streamer.CaptureState.STARTED && mStreamerGL != null) {
            updateCameraInfo();
            updatePreviewRatio();
        }
    }

    private void updateCameraInfo() {
        mFocusMode = mStreamerGL.getFocusMode();
        String cameraId = mStreamerGL.getCameraId();
        String physicalCameraId = mStreamerGL.getPhysicalCameraId();

        // SetupHolder is re-initialised from the current camera list and focus mode on every
        // capture start.
        SetupHolder.getInstance().init(mCameraList, mFocusMode);
        LensSetup lensSetup = SetupHolder.getInstance().getLensSetup(cameraId, physicalCameraId);
        if (lensSetup != null) {
            // The stored colour temperature setting is written into the live lens setup.
            lensSetup.awbFactor = StreamerSetup.colorTemperatureFactor(this);
        }

        // The old popup is released first, so restarting capture never leaves two popups on
        // screen.
        releaseQuickSettings();
        mQuickSettings = new QuickSettingsPopup(this, binding, this,
                CameraListHelper.toMap(mCameraList, true),
                cameraId,
                physicalCameraId,
                mSetup.mFlipUuids,
                mStreamerGL.isTorchOn(),
                mUseCamera2,
                mFocusMode,
                mStreamerGL.getConcurrentCameraInfo());
        mQuickSettings.updateZoom(mScaleFactor);
        binding.btnQuickSettings.setVisibility(View.VISIBLE);

        // The grid and safe-margin overlay is redrawn from the current settings each time capture
        // starts.
        binding.gridOverlay.refresh(
                Settings.showGrid(this),
                Settings.showSafeMargins(this),
                Settings.safeMarginsRatios(this),
                Settings.safeMarginIndent(this));
        // Passing null means there is no lens setup for this camera.
        showLockIndicator(lensSetup != null ? lensSetup.makeFocusInfo() : null);
    }

    /*
     * Orientation and preview
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The streamer's rotation is left unchanged while shouldUpdateVideoOrientation is false.
        if (mStreamerGL != null && shouldUpdateVideoOrientation()) {
            mStreamerGL.setRotation(videoOrientation(), displayRotation());
            updatePreviewRatio();
        }
    }

    /**
     * A live broadcast with the orientation locked at its start keeps its video orientation.
     */
    protected boolean shouldUpdateVideoOrientation() {
        return !(mLiveRotation && mLockOrientation && mBroadcastOn);
    }

    /**
     * The preview (and the grid over it) takes the ratio of the camera on show; a full-screen
     * preview fills the screen instead.
     */
    protected void updatePreviewRatio() {
        // A full-screen preview never changes its aspect ratio.
        if (mFullView) {
            return;
        }
        Streamer.Size size = mStreamerGL.getActiveCameraVideoSize();
        // The preview frame and the grid frame get the same size, so the grid lines up with the
        // picture.
        updatePreviewRatio(binding.previewAfl, size);
        updatePreviewRatio(binding.gridAfl, size);
    }

    @Override
    protected void stopRespondingToTouchEvents() {
        binding.surfaceView.setOnTouchListener(null);
    }

    /*
     * Broadcast
     */

    /**
     * While paused the button resumes. With live rotation the orientation is held while live,
     * when the settings ask for it.
     */
    @Override
    protected void broadcastClick() {
        // While paused, this button resumes the broadcast instead of stopping it.
        if (mPaused) {
            pauseBroadcastClick();
            return;
        }
        super.broadcastClick();
        // The orientation is locked only after super has actually turned the broadcast on.
        if (mBroadcastOn && mLiveRotation && mLockOrientation) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        }
    }

    @Override
    protected void releaseConnections() {
        super.releaseConnections();
        // Ending a paused broadcast brings back the saved camera and loads the normal overlays
        // (the false argument).
        if (mPaused && mStreamerGL != null) {
            mStreamerGL.flip(mPausedCameraId, mPausedPhysicalCameraId);
            mSetup.loadOverlays(mStreamerGL, mHandler, false);
        }
        mPaused = false;
        if (mLiveRotation && mLockOrientation) {
            // The orientation lock taken in broadcastClick is lifted.
            setRequestedOrientation(initialOrientation());
        }
    }

    /**
     * Pausing a live broadcast sends black frames, with the pause list's image layers, and silence
     * (the camera is let go); resuming shows the same camera and the active layers again. Not
     * offered with concurrent cameras.
     */
    @Override
    protected boolean pauseBroadcastClick() {
        // Returns false when there is no streamer, no live broadcast, or a concurrent camera
        // session; the pause state is not changed in those cases.
        if (mStreamerGL == null || !mBroadcastOn
                || mStreamerGL.getConcurrentCameraInfo().mode != Streamer.ConcurrentCameraMode.OFF) {
            return false;
        }
        mPaused = !mPaused;
        if (mPaused) {
            // The ids are saved before flip(null, null), so the resume can bring back exactly this
            // camera.
            mPausedCameraId = mStreamerGL.getCameraId();
            mPausedPhysicalCameraId = mStreamerGL.getPhysicalCameraId();
            mStreamerGL.flip(null, null);
            mStreamerGL.setSilence(true);
        } else {
            mStreamerGL.flip(mPausedCameraId, mPausedPhysicalCameraId);
            // On resume the audio follows the mute flag, so a stream that was muted before the
            // pause stays muted.
            mStreamerGL.setSilence(mIsMuted);
        }
        // The paused flag selects which overlay list is loaded: the pause layers or the active
        // ones.
        mSetup.loadOverlays(mStreamerGL, mHandler, mPaused);
        updatePaused(mPaused, true);
        return true;
    }

    /**
     * A paused broadcast stays silent; the mute setting is kept for the resume.
     */
    @Override
    protected void muteClick() {
        if (mPaused) {
            // Only the flag and the button change here; silence stays on until the resume applies
            // the flag.
            mIsMuted = !mIsMuted;
            updateMuteButton(mIsMuted);
        } else {
            super.muteClick();
        }
    }

    @Override
    protected void shootClick() {
        if (mStreamerGL != null && isVideoCaptureStarted()) {
            // A snapshot is taken only while video capture is running.
            MediaFileSettings.takeSnapshot(this, mStreamerGL);
        }
    }

    /*
     * Cameras
     */
    @Override
    protected void flipClick() {
        // Flipping is blocked while paused, so the black output is kept.
        if (mStreamerGL == null || !isVideoCaptureStarted() || mPaused) {
            return;
        }
        mStreamerGL.flip();
        onCameraChanged();
    }

    @Override
    protected void flip(String cameraId, String physicalCameraId) {
        if (mStreamerGL == null || !isVideoCaptureStarted() || mPaused) {
            return;
        }
        mStreamerGL.flip(cameraId, physicalCameraId);
        onCameraChanged();
    }

    /**
     * Each camera keeps its own zoom and lens setup.
     */
    private void onCameraChanged() {
        // The zoom is read back from the streamer instead of reusing the previous camera's value.
        mScaleFactor = mStreamerGL.getZoom();
        mFocusMode = mStreamerGL.getFocusMode();
        String cameraId = mStreamerGL.getCameraId();
        String physicalCameraId = mStreamerGL.getPhysicalCameraId();
        if (mQuickSettings != null) {
            mQuickSettings.changeCamera(cameraId, physicalCameraId, mFocusMode);
            mQuickSettings.updateZoom(mScaleFactor);
            mQuickSettings.updateTorch(mStreamerGL.isTorchOn());
        }
        LensSetup lensSetup = SetupHolder.getInstance().getLensSetup(cameraId, physicalCameraId);
        showLockIndicator(lensSetup != null ? lensSetup.makeFocusInfo() : null);
        updateZoomRatio();
        updatePreviewRatio();
    }

    /**
     * In a concurrent session: one camera shown alone, or both again with null.
     */
    @Override
    void selectConcurrentCamera(String cameraId) {
        if (mStreamerGL == null || !isVideoCaptureStarted()) {
            return;
        }
        // The physical camera id is always null in a concurrent session.
        mStreamerGL.flip(cameraId, null);
        if (mQuickSettings != null) {
            mQuickSettings.updateConcurrentCamera(mStreamerGL.getConcurrentCameraInfo());
        }
        updatePreviewRatio();
    }

    /**
     * Held within 1x and the camera's maximum, whatever asks (pinch, keys, popup, PTZ steps).
     */
    @Override
    protected boolean zoom(float scale) {
        if (mStreamerGL == null || !mStreamerGL.isZoomSupported()) {
            return false;
        }
        // For example, with a maximum of 8 a request of 10 gives 8, and a request of 0.5 gives 1.
        mScaleFactor = Math.max(1f, Math.min(scale, mStreamerGL.getMaxZoom()));
        mStreamerGL.zoomTo(mScaleFactor);
        updateZoomRatio();
        return true;
    }

    @Override
    protected boolean zoomClick(int keyCode) {
        // Any key that is not zoom-in or volume-up zooms out. For example, one press at 1.0 asks
        // for 0.8, which is clamped to 1.
        boolean increase = keyCode == KeyEvent.KEYCODE_ZOOM_IN || keyCode == KeyEvent.KEYCODE_VOLUME_UP;
        if (zoom(mScaleFactor + (increase ? ZOOM_KEY_STEP : -ZOOM_KEY_STEP)) && mQuickSettings != null) {
            mQuickSettings.updateZoom(mScaleFactor);
        }
        // Returns true whatever the zoom did, including when zoom is not supported.
        return true;
    }

    private void updateZoomRatio() {
        binding.zoomRatio.setText(getString(R.string.zoom_ratio, mScaleFactor));
        // The zoom label is visible only above 1x.
        binding.zoomRatio.setVisibility(mScaleFactor > 1f ? View.VISIBLE : View.INVISIBLE);
    }

    /*
     * Lens
     */
    @Override
    protected void focus(int focusMode, float focusDistance) {
        if (mStreamerGL == null) {
            return;
        }
        // The focus mode and distance are written onto the FocusMode object taken from the
        // streamer, and focus() is then called.
        mFocusMode = mStreamerGL.getFocusMode();
        mFocusMode.focusMode = focusMode;
        mFocusMode.focusDistance = focusDistance;
        mStreamerGL.focus();
    }

    /**
     * Undoes an active lock; otherwise saves the lens setup and fixes what the next capture
     * result shows (focus distance, exposure, white balance gains). Camera2 with one camera only.
     */
    @Override
    protected String lock(boolean autoFocus, boolean autoExposure, boolean autoWhiteBalance) {
        if (mStreamerGL == null || !isVideoCaptureStarted() || !mUseCamera2
                || mStreamerGL.getConcurrentCameraInfo().mode != Streamer.ConcurrentCameraMode.OFF) {
            return null;
        }
        final LensSetup lensSetup = SetupHolder.getInstance().getLensSetup(
                mStreamerGL.getCameraId(), mStreamerGL.getPhysicalCameraId());
        if (lensSetup == null) {
            return null;
        }
        mFocusMode = mStreamerGL.getFocusMode();
        // A second lock call while a lock is active undoes it and returns null.
        if (lensSetup.hasActiveLock()) {
            lensSetup.unlock(mFocusMode);
            mStreamerGL.focus();
            return null;
        }
        lensSetup.save(mFocusMode);
        // The focus lock is requested only when the lens supports it; the exposure and white
        // balance locks follow their flags directly.
        lensSetup.focusLocked = lensSetup.isFocusLockSupported() && autoFocus;
        lensSetup.exposureLocked = autoExposure;
        lensSetup.wbLocked = autoWhiteBalance;
        // If all three flags end up false, nothing is locked, but the saved setup is kept.
        if (!lensSetup.hasActiveLock()) {
            return null;
        }
        // The actual values are fixed when the next capture result arrives, not right away.
        StreamerSetup.lockOnNextCapture(mStreamerGL, mHandler, lensSetup);
        return lensSetup.makeFocusInfo();
    }

    /**
     * The popup saved the value (ActivityCommons); the option that changed goes to the camera.
     */
    @Override
    public void onCameraOptionChange(String key, String value) {
        super.onCameraOptionChange(key, value);
        if (mStreamerGL == null) {
            return;
        }
        FocusMode live = mStreamerGL.getFocusMode();
        // The changed option is applied to the live FocusMode, which then becomes mFocusMode and
        // is sent to the camera with focus().
        StreamerSetup.applyCameraOption(this, key, live, mUseCamera2);
        mFocusMode = live;
        mStreamerGL.focus();
    }

    /*
     * Layers
     */

    /**
     * The popup's web layer switch gives the layer's id; the streamer takes its page's URL.
     */
    @Override
    public void onWebLayerChange(String layerId, boolean enable) {
        if (mStreamerGL != null) {
            StreamerSetup.setWebLayer(mStreamerGL, layerId, enable);
        }
    }

    /**
     * The popup has stored the image layers' active flags; the streamer gets the new set.
     */
    @Override
    public void onOptionSetChange(String key, HashSet<Long> optionSet) {
        // Other option sets from the popup are ignored here.
        if (mStreamerGL != null && key.equals(getString(R.string.layers_active_list_key))) {
            // The overlays are reloaded with the pause flag, so a paused broadcast keeps showing
            // its pause layers.
            mSetup.loadOverlays(mStreamerGL, mHandler, mPaused);
        }
    }
}
