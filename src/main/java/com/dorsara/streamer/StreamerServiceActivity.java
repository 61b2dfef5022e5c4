/*
 * Runs the streaming screen: it starts a streaming service, binds to it once the preview surface
 * exists, and forwards user actions such as zoom, focus, lock, flip, broadcast, mute and settings
 * to it, while the service calls back through the Listener methods to refresh camera, statistics,
 * audio and power indicators. The order is: onStart creates the connection and starts the service,
 * surfaceCreated binds, onServiceConnected attaches the surface, and surfaceDestroyed detaches and
 * unbinds. mService is null whenever no connection is live, so each action checks it first. The
 * quick settings popup is built from camera info the service sends and is released on pause.
 */
package com.dorsara.streamer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioRecordingConfiguration;
import android.media.MicrophoneInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.view.GestureDetectorCompat;

import com.dorsara.libcommon.CameraInfo;
import com.dorsara.libcommon.PlatformUtils;
import com.dorsara.libstream.FocusMode;
import com.dorsara.libstream.Streamer;
import com.dorsara.libstream.StreamerGL;
import com.dorsara.libstream.VideoConfig;
import com.dorsara.streamer.preference.SettingsActivity;
import com.dorsara.streamer.settingsutils.AudioSettings;
import com.dorsara.streamer.settingsutils.ConcurrentCameraSettings;
import com.dorsara.streamer.settingsutils.Settings;
import com.dorsara.streamer.ui.LensSetup;
import com.dorsara.streamer.ui.PowerIndication;
import com.dorsara.streamer.ui.QuickSettingsPopup;
import com.dorsara.streamer.ui.SetupHolder;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class StreamerServiceActivity
        extends ActivityCommons
        implements StreamerService.Listener
{
    protected final String TAG = StreamerServiceActivity.class.getSimpleName();

    /**
     * Tied to the main looper and handed out by getHandler(), so work posted to it runs on the UI
     * thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    protected SurfaceHolder mHolder;

    /**
     * Set in onServiceConnected and cleared by onServiceDisconnected and stopForeground; while
     * null, every action below returns early.
     */
    private StreamerService mService;
    /**
     * Non-null once onStart has started the service; serviceDied and stopForeground reset it, so
     * the next onStart builds a new connection and starts the service again.
     */
    private Intent mServiceIntent;
    private ServiceConnection mServiceConnection;
    /** whether surfaceCreated bound the service (it does not without permissions) */
    private boolean mBound;
    protected ScaleGestureDetector mScaleGestureDetector;
    /**
     * Read in onResume; when set, camera controls are hidden, updateZoom does nothing, and
     * updateButtons builds the popup without camera info.
     */
    private boolean mRadioMode;

    /**
     * Turns a pinch into an absolute zoom request: with the current zoom at 2.0 and a scale factor
     * of 1.1, zoom(2.2) is asked for.
     */
    protected class MyScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        public boolean onScale(ScaleGestureDetector detector)
        {
            if ((mService != null) && mService.isZoomSupported()) {
                float scale = detector.getScaleFactor();
                float zoomLevel = mService.getZoom();
                return zoom(zoomLevel * scale);
            }
            return false;
        }
    }

    protected class MyOnTouchListener implements View.OnTouchListener {
        public boolean onTouch(View v, MotionEvent event) {
            // Touches are left unconsumed until the streamer is ready, so nothing reaches the
            // detectors before then.
            if (mService == null || (!mService.isStreamerReady())) {
                return false;
            }
            boolean result = false;
            boolean zoom = mService.isZoomSupported();
            // The || short-circuits: when the gesture detector consumes an event, the scale
            // detector does not see that event, and it sees none at all without zoom support.
            if (mDetector.onTouchEvent(event) ||
                (zoom && mScaleGestureDetector.onTouchEvent(event))) {
                result = true;
            }
            return result;
        }
    }

    /**
     * The zoom label is refreshed after asking the service, so it shows the level the service
     * actually holds even when the request was refused.
     */
    @Override
    protected boolean zoom(float scale) {
        boolean zoomStatus = false;
        if ((mService != null) && mService.isZoomSupported()) {
            zoomStatus = mService.zoom(scale);
            updateZoom();
        }
        return zoomStatus;
    }

    @Override
    protected boolean zoomClick(final int keyCode) {
        if (mService == null) {
            return false;
        }
        if (mService.isZoomSupported()) {
            boolean increase = (keyCode == KeyEvent.KEYCODE_ZOOM_IN) ||
                    (keyCode == KeyEvent.KEYCODE_VOLUME_UP);
            mService.zoom(increase);
            updateZoom();
        }
        return true;
    }

    /**
     * mFocusMode is the object last passed in by updateCameraInfo or changeCamera; its fields are
     * written in place and then the service is asked to focus.
     */
    protected void focus(final int focusMode, final float focusDistance) {
        if (mService == null) {
            return;
        }
        mFocusMode.focusMode = focusMode;
        mFocusMode.focusDistance = focusDistance;
        mService.focus();
    }

    /**
     * Works as a toggle. If a lock is active, the saved focus settings are restored, the service
     * refocuses and null is returned. Otherwise the requested locks are set and, if any of them
     * took effect, the service locks and the focus info text is returned; null means nothing ended
     * up locked.
     */
    protected String lock(
            final boolean autoFocus,
            final boolean autoExposure,
            final boolean autoWhiteBalance
    ) {
        if (mService == null) {
            return null;
        }

        LensSetup lensSetup = mService.getActiveLensSetup();
        if (lensSetup == null) {
            return null;
        }

        boolean wasLocked = lensSetup.hasActiveLock();
        if (wasLocked) {
            lensSetup.unlock(mFocusMode);
            mService.focus();
            return null;
        } else {
            // The current mode is saved before the lock flags change, so that unlock can restore
            // it later.
            lensSetup.save(mFocusMode);
            // A focus lock is only requested when the lens supports it, so autoFocus alone can
            // leave hasActiveLock() false.
            lensSetup.focusLocked = lensSetup.isFocusLockSupported() && autoFocus;
            lensSetup.exposureLocked = autoExposure;
            lensSetup.wbLocked = autoWhiteBalance;
            if (lensSetup.hasActiveLock()) {
                String focusInfo = lensSetup.makeFocusInfo();
                mService.lock();
                return focusInfo;
            } else {
                return null;
            }
        }
    }

    @Override
    public Handler getHandler() {
        return mHandler;
    }

    @MainThread
    @Override
    public void updateCameraInfo(final FocusMode focusMode,
                                 final Map<String, CameraInfo> cameraInfo,
                                 final boolean useCamera2,
                                 final String cameraId,
                                 final String physicalCameraId,
                                 final List<String> activeCameraIds,
                                 final Streamer.Size cameraGridSize,
                                 final boolean isConcurrentCameraSession,
                                 final Streamer.ConcurrentCameraInfo concurrentCameraInfo
    ) {
        mFocusMode = focusMode;
        mUseCamera2 = useCamera2;
        mGridSize = cameraGridSize;
        // The old popup is released before a new one replaces it, so only one popup is ever bound
        // to the views.
        releaseQuickSettings();
        mQuickSettings = new QuickSettingsPopup(
                this,
                binding,
                this,
                cameraInfo,
                cameraId,
                physicalCameraId,
                activeCameraIds,
                // The torch switch starts as the torch is.
                (mService != null) && (mService.getStreamer() != null) && mService.getStreamer().isTorchOn(),
                mUseCamera2,
                focusMode,
                concurrentCameraInfo
        );

        binding.btnQuickSettings.setVisibility(View.VISIBLE);
        // The grid overlay is redrawn from the current preferences each time camera info arrives.
        binding.gridOverlay.refresh(
                Settings.showGrid(this),
                Settings.showSafeMargins(this),
                Settings.safeMarginsRatios(this),
                Settings.safeMarginIndent(this));

        // The lock indicator follows the lens setup stored for this camera and its physical
        // camera: the service passes the physical camera's id as the second one, never the other
        // camera of a concurrent session, which is no part of the key.
        updateLock(SetupHolder.getInstance().getLensSetup(cameraId, physicalCameraId));
    }

    @MainThread
    @Override
    public void changeCamera(final String cameraId,
                             final String physicalCameraId,
                             final FocusMode focusMode
            ) {
        if (mQuickSettings != null) {
            mQuickSettings.changeCamera(cameraId, physicalCameraId, focusMode);
        }
        mFocusMode = focusMode;
        // The indicator is refreshed for the new camera, because each camera (and physical
        // camera) keeps its own lens setup.
        updateLock(SetupHolder.getInstance().getLensSetup(cameraId, physicalCameraId));
    }

    @MainThread
    @Override
    public void updateConcurrentCamera(final Streamer.ConcurrentCameraInfo concurrentCameraInfo)
    {
        if (mQuickSettings != null) {
            mQuickSettings.updateConcurrentCamera(concurrentCameraInfo);
        }
    }

    @Override
    public void updateVideoInfo(VideoConfig config, boolean landscape) {
        showVideoInfo(config, landscape);
    }

    @Override
    public void updateStreamerState() {
        updateButtons();
    }

    @Override
    public void updateStatistics(final StreamerService.StreamerStats stats) {
        binding.fps.setText(mFormatter.fpsToString(stats.fps));
        binding.broadcastTime.setText(mFormatter.timeToString(stats.duration));
        binding.recIndicator.setVisibility(stats.isRecording ? View.VISIBLE : View.INVISIBLE);

        // The number of connections to show comes from the name array; the status and packet-loss
        // arrays are indexed by the same i.
        final int connCount = stats.connName.length;
        // Example: recording with no connections and no retry pending shows the warning, but a
        // single pending retry hides it, because a connection is still expected.
        if (connCount == 0 && stats.retryPending == 0 && stats.isRecording) {
            binding.recOnlyWarning.setText(stats.recOnlyWarning);
            binding.recOnlyWarning.setVisibility(View.VISIBLE);
        } else {
            binding.recOnlyWarning.setVisibility(View.INVISIBLE);
        }

        // Only rows that have both a name view and a status view are touched; connections beyond
        // that count are not shown, and rows beyond connCount are hidden.
        for (int i = 0; i < mConnectionName.size() && i < mConnectionStatus.size(); i++) {
            if (i < connCount) {
                mConnectionName.get(i).setVisibility(View.VISIBLE);
                mConnectionStatus.get(i).setVisibility(View.VISIBLE);

                String name = stats.connName[i];
                String status = stats.connStatus[i];
                // Yellow marks a connection whose packet loss is rising; white is normal.
                int color = stats.isPacketLossIncreasing[i] ? Color.YELLOW : Color.WHITE;
                // A missing or empty name or status is shown as an empty name with the
                // "connecting" text.
                if ((name == null) || (status == null) || (name.isEmpty()) || (status.isEmpty())) {
                    name = "";
                    status = getString(R.string.connecting);
                }
                mConnectionName.get(i).setText(name);
                mConnectionStatus.get(i).setTextColor(color);
                mConnectionStatus.get(i).setText(status);
            } else {
                mConnectionName.get(i).setVisibility(View.INVISIBLE);
                mConnectionStatus.get(i).setVisibility(View.INVISIBLE);
            }
        }

        if (mQuickSettings != null) {
            mQuickSettings.setConnectionInfoMessage(stats.infoMessages);
        }
    }

    @Override
    public void onAudioDelivered(byte[] buf, int offset, int length) {
        binding.audioLevelMeter.putBuffer(buf, offset, length);
    }

    @Override
    public void onAudioRecordingConfigurationChanged(AudioRecordingConfiguration configuration) {
        if (mQuickSettings != null) {
            mQuickSettings.onAudioRecordingConfigurationChanged(configuration);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.P)
    @Override
    public void setActiveMicrophonesInfo(@NonNull List<MicrophoneInfo> microphones) {
        if (mQuickSettings != null) {
            mQuickSettings.setActiveMicrophonesInfo(microphones);
        }
    }

    @Override
    public void updateBattery(@NonNull Intent batteryIntent) {
        PowerIndication.updateBattery(batteryIntent, binding.batteryView);
    }

    @RequiresApi(android.os.Build.VERSION_CODES.Q)
    @Override
    public void updateThermalStatus(final int status) {
        PowerIndication.updateThermalStatus(status, binding.thermometer);
    }

    @Override
    public void onConnectionError(String errMsg) {
        showToast(errMsg);
    }

    @MainThread
    @Override
    public void onSave(String filePath) {
        showToast(getString(R.string.saved_to, filePath));
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onScoStatusChanged(int state) {
        if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
            showToast(R.string.bluetooth_connected);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The surface callback and the detectors are set up here; the touch listener that uses the
        // detectors is installed later, in onResume.
        super.onCreate(savedInstanceState);
        binding.surfaceView.getHolder().addCallback(mPreviewHolderCallback);
        mScaleGestureDetector = new ScaleGestureDetector(this, new MyScaleListener());
        mDetector = new GestureDetectorCompat(this, new MyGestureListener());
    }

    @Override
    protected void onStart() {
        super.onStart();
        binding.audioLevelMeter.setChannels(AudioSettings.channelCount(this));
        binding.audioLevelMeter.setVisibility(Settings.showAudioMeter(this) ? View.VISIBLE : View.INVISIBLE);
        // The preview aspect ratio is reset here; it is set again from the video size once the
        // streamer is reachable.
        binding.previewAfl.setAspectRatio(-1);
        readPreferences();
        setRequestedOrientation(initialOrientation());

        // The service is only started when this activity has not started it yet, or after
        // serviceDied or stopForeground cleared the intent.
        if (mServiceIntent == null) {
            mServiceConnection = new ServiceConnection() {
                public void onServiceConnected(ComponentName className,
                                                IBinder service) {
                    StreamerService.LocalBinder binder = (StreamerService.LocalBinder)service;
                    mService = binder.getService();
                    // The surface can be destroyed before the connection arrives; then attach is
                    // skipped, and the buttons are still updated.
                    if (mHolder != null) {
                        mService.attach(
                                StreamerServiceActivity.this,
                                mHolder.getSurface(),
                                new Streamer.Size(
                                        binding.surfaceView.getWidth(),
                                        binding.surfaceView.getHeight()
                                ),
                                videoOrientation(),
                                displayRotation(),
                                findViewById(R.id.talkback_indicator)
                        );
                        if (mService.getStreamer() != null) {
                            updatePreviewRatio(mService.getStreamer().getActiveCameraVideoSize());
                        }
                    }
                    updateButtons();
                }

                // The service is taken out of setup mode before the reference is dropped, so it
                // does not stay in that mode with no screen attached.
                public void onServiceDisconnected(ComponentName className) {
                    if (mService != null) {
                        mService.setupMode(false);
                        mService = null;
                    }
                    updateButtons();
                }
            };

            mServiceIntent = new Intent(getApplicationContext(), StreamerService.class);

            // From Android O on, a service started from here must use startForegroundService,
            // which requires the service to call startForeground soon after.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(mServiceIntent);
            } else {
                startService(mServiceIntent);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Read before the visibility and zoom updates below, which depend on it.
        mRadioMode = AudioSettings.radioMode(this);

        // Orientation is only managed here when concurrent cameras are off. During a broadcast
        // with live rotation and orientation lock, the service's locked orientation is kept
        // instead of the initial one.
        if (ConcurrentCameraSettings.mode(this) == Streamer.ConcurrentCameraMode.OFF) {
            int orientation = initialOrientation();
            if ((mService != null) && mService.isBroadcastOn() && mLiveRotation && mLockOrientation) {
                orientation = mService.getLockedOrientation();
            }
            setRequestedOrientation(orientation);
        }

        binding.surfaceView.setOnTouchListener(new MyOnTouchListener());
        mVolumeKeysAction = Settings.volumeKeysAction(this);

        // Radio mode hides the camera-related controls, including the lock indicator.
        int visibility = mRadioMode ? View.INVISIBLE : View.VISIBLE;
        binding.btnFlip.setVisibility(visibility);
        binding.fps.setVisibility(visibility);
        binding.btnShoot.setVisibility(visibility);
        binding.btnQuickSettings.setVisibility(visibility);
        binding.quickSettings.setVisibility(visibility);

        binding.lock.setVisibility(visibility);


        // updateButtons may ask the service for camera info; the popup released in onPause is
        // rebuilt from that answer.
        updateButtons();
        if (mService != null) {
            final StreamerGL streamer = mService.getStreamer();
            if (streamer != null) {
                updatePreviewRatio(streamer.getActiveCameraVideoSize());
                // Video orientation first, as attach() and onConfigurationChanged() pass them.
                mService.setRotation(videoOrientation(), displayRotation());
            }
        }
        binding.audioLevelMeter.startAnimating();

        // Thermal status is only available from Android Q; the battery is read on every version so
        // the indicators are current right after resuming.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                PowerIndication.updateThermalStatus(
                        pm.getCurrentThermalStatus(),
                        binding.thermometer);
            }
        }
        Intent batteryIntent = PlatformUtils.getBatteryStatus(this);
        if (batteryIntent != null) {
            PowerIndication.updateBattery(batteryIntent, binding.batteryView);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        binding.audioLevelMeter.pauseAnimating();
        // The touch listener is removed and the popup released; onResume installs a new listener
        // and updateButtons starts rebuilding the popup.
        binding.surfaceView.setOnTouchListener(null);
        releaseQuickSettings();
    }

    @Override
    protected void onDestroy() {
        // Setup mode is cleared here too, in case the settings screen never returned a result.
        if (mService != null) {
            mService.setupMode(false);
        }
        super.onDestroy();
    }

    protected SurfaceHolder.Callback mPreviewHolderCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // A second surfaceCreated without a surfaceDestroyed in between is ignored, keeping
            // the first holder.
            if (mHolder != null) {
                Log.e(TAG, "SurfaceHolder already exists");
                return;
            }
            mHolder = holder;

            // Without permissions the service is stopped and never bound, so mBound stays false
            // and surfaceDestroyed skips the unbind.
            if (!hasPermissions()) {
                if (mService != null) {
                    mService.stop();
                }
                showPermissionsDeniedDialog();
                return;
            }
            // Flag 0 binds without creating the service; it was already started in onStart. The
            // result records whether a binding exists to be undone later.
            mBound = bindService(mServiceIntent, mServiceConnection, 0);
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
            if (mService != null) {
                // The new surface size is passed on whenever the preview view is resized.
                mService.setSurfaceSize(new Streamer.Size(width, height));
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            if (mService != null) {
                // The service is detached from the surface before the holder is dropped and the
                // connection unbound.
                mService.detach();
            }
            mHolder = null;
            // Only a binding that surfaceCreated made is undone: without permissions there is
            // none, and unbindService would throw.
            if (mBound) {
                unbindService(mServiceConnection);
                mBound = false;
            }
        }
    };

    @Override
    protected void onSettingsActivityResult(final ActivityResult result) {
        super.onSettingsActivityResult(result);

        // Setup mode, entered in settingsClick, ends here.
        if (mService != null) {
            mService.setupMode(false);
            // RESULT_QUIT asks to stop the service entirely
            if (result.getResultCode() == SettingsActivity.RESULT_QUIT) {
                mService.stop();
            }
            else {
                // Otherwise only the streamer is stopped and the service keeps running.
                mService.stopStreamer();
            }
        }
    }

    /**
     * Puts the controls into one of two states: no service or no streamer, where only settings is
     * usable, or connected, where broadcast and record state drive each control. The mute button
     * and zoom label are refreshed in both cases.
     */
    private void updateButtons() {
        if ((mService == null) || (mService.getStreamer() == null)) {
            // service not connected or streamer not created
            enableButton(binding.btnSettings, true);
            binding.btnCapture.setVisibility(View.INVISIBLE);
            binding.btnFlip.setVisibility(View.INVISIBLE);
            binding.broadcastTime.setVisibility(View.INVISIBLE);
            binding.recIndicator.setVisibility(View.INVISIBLE);
            binding.quickSettings.setVisibility(View.INVISIBLE);
            binding.btnQuickSettings.setVisibility(View.INVISIBLE);

            binding.lock.setVisibility(View.INVISIBLE);
        }
        else {
            // service connected
            final boolean isStreaming = mService.isBroadcastOn();
            final boolean isPaused = mService.isPaused();

            if (isStreaming) {
                // broadcast is on
                enableButton(binding.btnSettings, false);

                // The timer text is reset here; later updateStatistics calls overwrite it with the
                // real duration.
                binding.broadcastTime.setText("00:00:00");
                binding.broadcastTime.setVisibility(View.VISIBLE);
            }
            else {
                // broadcast is off
                enableButton(binding.btnSettings, true);
                binding.broadcastTime.setVisibility(View.INVISIBLE);
                if (mQuickSettings != null) {
                    mQuickSettings.setConnectionInfoMessage(null);
                }
            }

            binding.btnCapture.setVisibility(View.VISIBLE);
            binding.btnFlip.setVisibility(mService.canFlip() ? View.VISIBLE : View.INVISIBLE);
            binding.recIndicator.setVisibility(mService.isRecordOn() ? View.VISIBLE : View.INVISIBLE);

            // Shows the lock indicator for the active lens, or the no-lens state when the service
            // reports none.
            updateLock(mService.getActiveLensSetup());

            updatePaused(isPaused, isStreaming);
            // The popup is built lazily. Radio mode builds a popup without camera info at once;
            // otherwise the service is asked for camera info, and updateCameraInfo builds the
            // popup when it arrives.
            if (mQuickSettings == null) {
                if (mRadioMode) {
                    mQuickSettings = new QuickSettingsPopup(this, binding, this);
                    binding.btnQuickSettings.setVisibility(View.VISIBLE);
                }
                else {
                    mService.requestCameraInfo();
                }
            }
        }
        updateMuteButton();
        updateZoom();
    }

    /**
     * A paused broadcast is resumed and the method returns, so a single click while paused never
     * stops or starts the broadcast.
     */
    protected void broadcastClick() {
        if (mService == null) {
            return;
        }

        final boolean isStreaming = mService.isBroadcastOn();

        if (mService.isPaused()) {
            mService.togglePause();
            updatePaused(false, isStreaming);
            updateButtons();

            final StreamerGL streamer = mService.getStreamer();
            if (streamer != null) {
                updatePreviewRatio(streamer.getActiveCameraVideoSize());
            }
            return;
        }

        if (isStreaming) {
            mService.stopBroadcast();
            // Stopping a broadcast gives orientation back to the sensor, undoing the lock set when
            // the broadcast started.
            if (mLiveRotation && mLockOrientation) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        } else {
            String warning = mService.startBroadcast();
            // A non-null warning means the broadcast did not start, so only the toast is shown and
            // the orientation and buttons stay as they were.
            if (warning != null) {
                showToast(warning);
                return;
            }
            if (mLiveRotation && mLockOrientation) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            }
        }
        updateButtons();
    }

    protected void settingsClick() {
        if (mService != null) {
            // Setup mode is entered before the settings screen opens; onSettingsActivityResult
            // ends it.
            mService.setupMode(true);
        }
        super.settingsClick();
    }

    protected void flipClick() {
        // Null ids for both the camera and the physical camera leave the choice of the next camera
        // to the service.
        flip(null, null);
    }

    protected void flip(@Nullable final String cameraId, @Nullable final String physicalCameraId) {
        if (mService == null) {
            return;
        }

        // The zoom label and the preview ratio are refreshed after the flip, because the new
        // camera can have a different zoom and video size.
        mService.flip(cameraId, physicalCameraId);
        updateZoom();
        final StreamerGL streamer = mService.getStreamer();
        if (streamer != null) {
            updatePreviewRatio(streamer.getActiveCameraVideoSize());
        }
    }

    void selectConcurrentCamera(@Nullable final String cameraId) {
        if (mService == null) {
            return;
        }
        mService.selectConcurrentCamera(cameraId);
    }

    public void flashClick() {
        if (mService == null) {
            return;
        }

        mService.toggleFlash();
    }

    protected void muteClick() {
        if (mService == null) {
            return;
        }

        mService.toggleMute();
        updateMuteButton();
    }

    protected void shootClick() {
        if (mService == null) {
            return;
        }

        mService.snapshot();
    }

    protected void quickSettingsClick() {
        if (mService == null) {
            return;
        }

        super.quickSettingsClick();
    }

    @Override
    public void onCameraOptionChange(String option, String value) {
        super.onCameraOptionChange(option, value);
        if (mService == null) {
            return;
        }

        // The base class applies the option first; the service then refocuses so the change takes
        // effect.
        mService.focus();
    }

    @Override
    public void onOptionSetChange(String property, HashSet<Long> optionSet) {
        if (mService == null) {
            return;
        }

        // Only changes to the active layer list are forwarded; any other option set is ignored.
        if (getString(R.string.layers_active_list_key).equals(property)) {
            mService.setOverlays(optionSet);
        }
    }

    @Override
    public void onWebLayerChange(String layerId, boolean added) {
        if (mService == null) {
            return;
        }
        mService.onWebLayerChange(layerId, added);
    }

    private void updateMuteButton() {
        updateMuteButton((mService != null) && mService.isMuted());
    }

    public void updateZoom()
    {
        if (mRadioMode) {
            return;
        }

        // With no service the zoom reads as 1, so the label is hidden; it is only shown above 1x.
        final float zoom = mService == null ? 1 : mService.getZoom();
        binding.zoomRatio.setText(getString(R.string.zoom_ratio, zoom));
        binding.zoomRatio.setVisibility(zoom > 1 ? View.VISIBLE : View.INVISIBLE);
        if (mQuickSettings != null) {
            mQuickSettings.updateZoom(zoom);
        }
    }

    @MainThread
    public void updateTorch(final boolean isOn) {
        if (mQuickSettings != null) {
            mQuickSettings.updateTorch(isOn);
        }
    }

    private void updateLock(final @Nullable LensSetup lensSetup) {
        // With no lens setup the indicator is given null; otherwise it gets the text made by the
        // lens setup.
        final String focusInfo = lensSetup == null
                ? null
                : lensSetup.makeFocusInfo();
        showLockIndicator(focusInfo);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (mService == null) {
            return;
        }

        // Preview ratio and rotation are only recomputed when a streamer exists.
        final StreamerGL streamer = mService.getStreamer();
        if (streamer != null) {
            updatePreviewRatio(streamer.getActiveCameraVideoSize());
            mService.setRotation(videoOrientation(), displayRotation());
        }
    }

    @Override
    protected boolean pauseBroadcastClick() {
        if (mService == null) {
            return false;
        }

        // The indicator is updated only when the service reports that the toggle worked, passing
        // true for streaming. Returns true whenever a service exists.
        if (mService.togglePause()) {
            updatePaused(mService.isPaused(), true);
        }
        return true;
    }

    @Override
    public void serviceDied() {
        Log.w(TAG, "Service destroyed");
        // Clearing the intent makes the next onStart start the service and build a new connection.
        mServiceIntent = null;
    }

    @Override
    public void stopForeground() {
        // The screen closes together with the service, and both references are dropped so nothing
        // calls into the stopped service.
        finish();
        mService = null;
        mServiceIntent = null;
    }

    @Override
    public void updatePreviewRatio(final Streamer.Size videoSize) {
        // In full view the ratio is left alone. The grid uses the camera grid size when one was
        // reported and otherwise follows the video size.
        if (!mFullView) {
            updatePreviewRatio(binding.previewAfl, videoSize);
            updatePreviewRatio(binding.gridAfl, mGridSize != null ? mGridSize : videoSize);
        }
    }

    @Override
    protected void setGain(final float gain) {
        if (mService != null) {
            mService.setGain(gain);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.P)
    @Override
    protected void setPreferredAudioDevice(final AudioDeviceInfo audioDeviceInfo) {
        if (mService != null) {
            mService.setPreferredAudioDevice(audioDeviceInfo);
        }
    }

    @Override
    void setAudioEffect(@NonNull final UUID type, boolean enable) {
        if (mService != null) {
            mService.setAudioEffect(type, enable);
        }
    }
}
