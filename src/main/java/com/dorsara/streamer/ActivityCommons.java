/*
 * Builds the camera screen from the streamer layout, wires its buttons to abstract actions that
 * the concrete screen implements, and turns touches, keys and quick settings changes into those
 * same actions. onCreate hides the action bar and keeps the screen on. It then fills the per-slot
 * connection label lists and registers the settings launcher, and only after that reads the
 * preferences that orientation and volume-key handling depend on. Values are stored in the default
 * SharedPreferences, so the settings screens and this class read the same entries. Only one toast
 * and one dialog exist at a time: each new one dismisses the previous one first.
 */
package com.dorsara.streamer;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioDeviceInfo;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GestureDetectorCompat;
import androidx.preference.PreferenceManager;

import com.dorsara.libcommon.AspectFrameLayout;
import com.dorsara.libstream.FocusMode;
import com.dorsara.libstream.Streamer;
import com.dorsara.libstream.StreamerGL;
import com.dorsara.libstream.VideoConfig;
import com.dorsara.streamer.databinding.StreamerBinding;
import com.dorsara.streamer.preference.SettingsActivity;
import com.dorsara.streamer.settingsutils.Settings;
import com.dorsara.streamer.settingsutils.VideoEncoderSettings;
import com.dorsara.streamer.ui.QuickSettingsPopup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * What the camera screens share (MainActivityBase's screens and StreamerServiceActivity): the
 * layout `streamer` and its buttons, toasts and dialogs, the orientation rules, the volume keys,
 * tap to focus and long press to lock, and the quick settings popup's callbacks, which save the
 * values and hand them to the screen's streamer through the abstract actions.
 */
public abstract class ActivityCommons extends AppCompatActivity implements QuickSettingsPopup.CameraOptionsListener {
    private final String TAG = "ActivityCommons";

    /**
     * Both must be granted for hasPermissions to answer true; the same array is asked for again
     * from the denied dialog.
     */
    static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
    /**
     * The request code that onRequestPermissionsResult matches; results with other codes go to the
     * superclass.
     */
    private static final int PERMISSIONS_REQUEST = 1;
    /**
     * How long the focus indicator stays after the last tap; a new tap starts the count again.
     */
    private static final long FOCUS_INDICATOR_MS = 1000;

    /**
     * Set in onCreate; every view access in this class assumes onCreate has already run.
     */
    protected StreamerBinding binding;
    protected Formatter mFormatter;
    /**
     * One label per connection slot, in the same order as mConnectionStatus, so index i of both
     * lists describes the same slot.
     */
    protected final List<TextView> mConnectionName = new ArrayList<>();
    protected final List<TextView> mConnectionStatus = new ArrayList<>();
    protected QuickSettingsPopup mQuickSettings;
    /**
     * One of the Settings.ACTION_* values, read in readPreferences; onKeyDown switches on it.
     */
    protected int mVolumeKeysAction;
    /**
     * The mode and distance that a tap refocuses with; while it is null, taps are ignored and show
     * no indicator.
     */
    protected FocusMode mFocusMode;
    protected boolean mUseCamera2;
    protected Streamer.Size mGridSize;
    /**
     * When true, the screen follows the sensor and the video orientation follows the device; see
     * initialOrientation and videoOrientation.
     */
    protected boolean mLiveRotation;
    protected boolean mLockOrientation;
    protected boolean mFullView;
    protected GestureDetectorCompat mDetector;

    private ActivityResultLauncher<Intent> mSettingsActivityResultLauncher;
    /**
     * Kept so that the next showToast or dismissToast can cancel it.
     */
    private Toast mToast;
    private AlertDialog mDialog;

    /**
     * A tap focuses again (and shows the focus indicator there); a long press locks focus,
     * exposure and white balance as the tap_locks_* switches say, or undoes the lock.
     * onScroll answers false, so a caller that asks this detector first still feeds the scale
     * detector the pinch (StreamerServiceActivity's touch listener does); onDown answers true, so
     * the view gets the rest of the touch (the scale detector needs no ACTION_DOWN), also where
     * nothing zooms.
     */
    protected class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Without a focus mode the tap is not consumed.
            if (mFocusMode == null) {
                return false;
            }
            showFocusIndicator(e.getX(), e.getY());
            focus(mFocusMode.focusMode, mFocusMode.focusDistance);
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // Each of the three switches counts as on while it is unset.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ActivityCommons.this);
            String focusInfo = lock(
                    preferences.getBoolean(getString(R.string.tap_locks_focus_key), true),
                    preferences.getBoolean(getString(R.string.tap_locks_exposure_key), true),
                    preferences.getBoolean(getString(R.string.tap_locks_wb_key), true));
            // lock answers null after an unlock, which hides the label.
            showLockIndicator(focusInfo);
            if (mQuickSettings != null) {
                mQuickSettings.onLock();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        // Keeps the display from dimming or sleeping while the camera screen is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        binding = StreamerBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        mFormatter = new Formatter(this);

        // Order matters: index 0 is the unnumbered view, then 1 and 2, matching mConnectionStatus.
        mConnectionName.add(binding.connectionName);
        mConnectionName.add(binding.connectionName1);
        mConnectionName.add(binding.connectionName2);
        mConnectionStatus.add(binding.connectionStatus);
        mConnectionStatus.add(binding.connectionStatus1);
        mConnectionStatus.add(binding.connectionStatus2);

        binding.btnCapture.setOnClickListener(v -> broadcastClick());
        // A long press on the capture button pauses the live broadcast, or resumes it.
        binding.btnCapture.setOnLongClickListener(v -> pauseBroadcastClick());
        // Each button only forwards to an abstract action, so the behaviour lives in the concrete
        // screen.
        binding.btnMute.setOnClickListener(v -> muteClick());
        binding.btnFlip.setOnClickListener(v -> flipClick());
        binding.btnShoot.setOnClickListener(v -> shootClick());
        binding.btnSettings.setOnClickListener(v -> settingsClick());
        binding.btnQuickSettings.setOnClickListener(v -> quickSettingsClick());

        // AndroidX requires registering before the activity is started, which is why this happens
        // here and not in settingsClick.
        mSettingsActivityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), this::onSettingsActivityResult);

        // Runs last, so an override in a subclass already has the bound views.
        readPreferences();
    }

    protected void readPreferences() {
        mLiveRotation = Settings.liveRotation(this);
        mLockOrientation = Settings.lockOrientationOnStreamStart(this);
        mFullView = Settings.fullScreenPreview(this);
        mVolumeKeysAction = Settings.volumeKeysAction(this);
    }

    /**
     * Live rotation follows the sensor; otherwise the screen keeps to the video's orientation.
     */
    protected int initialOrientation() {
        // SENSOR allows all four rotations; the fixed cases still allow the upside-down variant of
        // portrait or landscape.
        if (mLiveRotation) {
            return ActivityInfo.SCREEN_ORIENTATION_SENSOR;
        }
        return Settings.verticalVideo(this, false) ?
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
    }

    /**
     * One of StreamerGL.Orientations: with live rotation the device's, else the setting's.
     */
    protected int videoOrientation() {
        // Example: with live rotation on and the phone held upright the answer is PORTRAIT, even
        // if the setting says landscape.
        boolean portrait = mLiveRotation ? isPortrait() : Settings.verticalVideo(this, false);
        return portrait ? StreamerGL.Orientations.PORTRAIT : StreamerGL.Orientations.LANDSCAPE;
    }

    /**
     * The display's Surface.ROTATION_*.
     */
    @SuppressWarnings("deprecation")
    protected int displayRotation() {
        return getWindowManager().getDefaultDisplay().getRotation();
    }

    protected boolean isPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    protected void showToast(String text) {
        // Cancelling first keeps only the latest message on screen, instead of long toasts queuing
        // behind each other.
        dismissToast();
        mToast = Toast.makeText(this, text, Toast.LENGTH_LONG);
        mToast.show();
    }

    protected void showToast(int resId) {
        showToast(getString(resId));
    }

    protected void dismissToast() {
        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }
    }

    protected void dismissDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    /**
     * Disabled buttons are shown fainter.
     */
    protected void enableButton(View button, boolean enable) {
        button.setEnabled(enable);
        // Enabled buttons use 0.3, the same faint level as the unmuted mute button; disabled ones
        // drop to 0.1.
        button.setAlpha(enable ? 0.3f : 0.1f);
    }

    protected void updateMuteButton(boolean isMuted) {
        // The muted state is drawn fully opaque with the inverse background, so it stands out from
        // the other buttons at 0.3.
        if (isMuted) {
            binding.btnMute.setAlpha(1.0f);
            binding.btnMute.setBackgroundResource(R.drawable.button_inverse);
            binding.btnMute.setImageResource(R.drawable.button_mute_on);
        } else {
            binding.btnMute.setAlpha(0.3f);
            binding.btnMute.setBackgroundResource(R.drawable.button);
            binding.btnMute.setImageResource(R.drawable.button_mute_off);
        }
    }

    /**
     * Pending log lines and the tab listeners go with the popup's views.
     */
    protected void releaseQuickSettings() {
        if (mQuickSettings != null) {
            mQuickSettings.removeAllViews();
            mQuickSettings = null;
        }
        // The panel is hidden even without a popup, and with mQuickSettings now null,
        // quickSettingsClick can't show it again until a new popup is set.
        binding.quickSettings.setVisibility(View.INVISIBLE);
    }

    protected void settingsClick() {
        mSettingsActivityResultLauncher.launch(new Intent(this, SettingsActivity.class));
    }

    protected void quickSettingsClick() {
        if (mQuickSettings == null) {
            return;
        }
        boolean shown = binding.quickSettings.getVisibility() == View.VISIBLE;
        // Toggles: a visible panel hides, and any other state, GONE included, shows it.
        binding.quickSettings.setVisibility(shown ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * The settings screen answers RESULT_QUIT when a mode change needs the app to start again.
     */
    protected void onSettingsActivityResult(ActivityResult result) {
        // Any other result, a plain back press included, leaves this screen running.
        if (result.getResultCode() == SettingsActivity.RESULT_QUIT) {
            finish();
        }
    }

    /**
     * The preview frame takes the camera picture's ratio, turned on a portrait screen; null
     * (unknown) fills the room.
     */
    protected void updatePreviewRatio(AspectFrameLayout frame, Streamer.Size size) {
        if (size == null) {
            frame.setAspectRatio(-1);
            return;
        }
        double ratio = size.getRatio();
        // A ratio r becomes 1/r on a portrait screen: 1.5 turns into about 0.667, so the frame is
        // taller than it is wide.
        frame.setAspectRatio(isPortrait() ? 1 / ratio : ratio);
    }

    protected void showVideoInfo(VideoConfig config, boolean landscape) {
        // On a portrait screen width and height swap: a 1920x1080 config is reported as 1080x1920.
        int width = landscape ? config.videoSize.width : config.videoSize.height;
        int height = landscape ? config.videoSize.height : config.videoSize.width;
        String codec = VideoEncoderSettings.codecDisplayName(config.type);
        String fps = mFormatter.fpsToString(config.fps);
        // Profile names come from the HEVC table only for video/hevc; every other type is looked
        // up in the AVC table.
        Map<Integer, String> profiles = "video/hevc".equals(config.type) ?
                VideoEncoderSettings.HEVC_PROFILES : VideoEncoderSettings.AVC_PROFILES;
        // A missing profileLevel or an unknown profile number gives null, which selects the
        // shorter message without a profile.
        String profile = config.profileLevel != null ? profiles.get(config.profileLevel.profile) : null;
        if (profile != null) {
            // The Camera2 variant of each message is picked from mUseCamera2.
            showToast(getString(mUseCamera2 ? R.string.video_info_codec_profile_camera2 : R.string.video_info_codec_profile,
                    codec, profile, width, height, fps));
        } else {
            showToast(getString(mUseCamera2 ? R.string.video_info_camera2 : R.string.video_info,
                    codec, width, height, fps));
        }
    }

    /**
     * The `lock` label shows what is locked; null hides it.
     */
    protected void showLockIndicator(String focusInfo) {
        binding.lock.setText(focusInfo);
        binding.lock.setVisibility(focusInfo != null ? View.VISIBLE : View.INVISIBLE);
    }

    private void showFocusIndicator(float x, float y) {
        View indicator = binding.indicator;
        // Translations are measured from the root's centre: a tap at (100, 200) on a 1080x1920
        // root moves the indicator by (-440, -760).
        indicator.setTranslationX(x - (binding.getRoot().getWidth() / 2f));
        indicator.setTranslationY(y - (binding.getRoot().getHeight() / 2f));
        indicator.setVisibility(View.VISIBLE);
        // Dropping the pending hide first means that a quick second tap keeps the indicator for a
        // full FOCUS_INDICATOR_MS again.
        indicator.removeCallbacks(mHideFocusIndicator);
        indicator.postDelayed(mHideFocusIndicator, FOCUS_INDICATOR_MS);
    }

    /**
     * Held in a field so that removeCallbacks finds the same instance that postDelayed queued.
     */
    private final Runnable mHideFocusIndicator = () -> binding.indicator.setVisibility(View.INVISIBLE);

    /**
     * The capture button resumes while paused, stops while streaming and starts otherwise.
     */
    protected void updatePaused(boolean paused, boolean streaming) {
        if (paused) {
            binding.btnCapture.setBackgroundResource(R.drawable.button_resume);
        } else {
            // Paused wins over streaming: a paused stream shows resume, not stop.
            binding.btnCapture.setBackgroundResource(streaming ? R.drawable.btn_stop : R.drawable.btn_start);
        }
    }

    protected boolean hasPermissions() {
        // One missing permission is enough to answer false.
        for (String permission : PERMISSIONS) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Asks again, opens the app's system settings, or quits.
     */
    protected void showPermissionsDeniedDialog() {
        dismissDialog();
        // Not cancelable, so back or an outside tap can't close the dialog; one of the three
        // buttons must be chosen.
        mDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.permissions_denied)
                .setMessage(R.string.permissions_denied_hint)
                .setCancelable(false)
                .setPositiveButton(R.string.permissions_try_again,
                        (dialog, which) -> requestPermissions(PERMISSIONS, PERMISSIONS_REQUEST))
                .setNeutralButton(R.string.permissions_goto_settings, (dialog, which) -> {
                    // Opens this package's page in the system settings and leaves this screen.
                    startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", getPackageName(), null)));
                    finish();
                })
                .setNegativeButton(R.string.permissions_quit, (dialog, which) -> finish())
                .create();
        mDialog.show();
    }

    /**
     * Granted: the screen starts over with its camera and microphone; refused: the dialog again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != PERMISSIONS_REQUEST) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // The grant results are not read; the permissions are checked again, and recreate runs
        // onCreate once more so the screen is built with them.
        if (hasPermissions()) {
            recreate();
        } else {
            showPermissionsDeniedDialog();
        }
    }

    /**
     * The volume keys start or stop the broadcast, zoom, or flip the camera, as the settings
     * say; the zoom keys zoom.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_ZOOM_IN:
            case KeyEvent.KEYCODE_ZOOM_OUT:
                // zoomClick's answer becomes this method's answer, and false lets the system
                // handle the key.
                return zoomClick(keyCode);
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                switch (mVolumeKeysAction) {
                    case Settings.ACTION_START_STOP:
                        // A held key repeats onKeyDown, so only the first event acts; holding the
                        // key doesn't start and stop over and over.
                        if (event.getRepeatCount() == 0) {
                            broadcastClick();
                        }
                        return true;
                    case Settings.ACTION_ZOOM:
                        return zoomClick(keyCode);
                    case Settings.ACTION_FLIP:
                        if (event.getRepeatCount() == 0) {
                            flipClick();
                        }
                        return true;
                    // Any other action falls through to super, so the volume keys change the
                    // volume as usual.
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /*
     * Quick settings popup
     */

    /**
     * Keeps the value as the settings screens do; the screen applies it to its camera.
     */
    @Override
    public void onCameraOptionChange(String key, String newValue) {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString(key, newValue).apply();
    }

    @Override
    public void onOptionChange(String key, boolean newValue) {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(key, newValue).apply();
        // Grid and safe margins change on screen at once, and the audio effects go to the screen's
        // setAudioEffect; other keys are only saved.
        if (key.equals(getString(R.string.show_grid_key))) {
            binding.gridOverlay.showGrid(newValue);
        } else if (key.equals(getString(R.string.show_safe_margins_key))) {
            binding.gridOverlay.showSafeMargins(newValue);
        } else if (key.equals(getString(R.string.audio_fx_aec_key))) {
            setAudioEffect(AudioEffect.EFFECT_TYPE_AEC, newValue);
        } else if (key.equals(getString(R.string.audio_fx_agc_key))) {
            setAudioEffect(AudioEffect.EFFECT_TYPE_AGC, newValue);
        } else if (key.equals(getString(R.string.audio_fx_ns_key))) {
            setAudioEffect(AudioEffect.EFFECT_TYPE_NS, newValue);
        }
    }

    @Override
    public void onZoom(float zoomValue) {
        zoom(zoomValue);
    }

    /**
     * The slider gives decibels, the streamer takes a factor (+6 dB is about 2); the value is kept
     * when the slider is let go.
     */
    @Override
    public void onGain(float gainDb, boolean isFinal) {
        // Example: -6 dB gives about 0.5, 0 dB gives 1 and 20 dB gives 10.
        setGain((float) Math.pow(10, gainDb / 20));
        // While the slider is dragged only the streamer is updated; the preference is written
        // once, on release.
        if (isFinal) {
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putFloat(getString(R.string.input_gain_db_key), gainDb).apply();
        }
    }

    @Override
    public void onFocus(int mode, float distance) {
        focus(mode, distance);
    }

    @Override
    public void onFlip(String cameraId, String physicalCameraId) {
        flip(cameraId, physicalCameraId);
    }

    @Override
    public void onConcurrentCameraSelect(String cameraId) {
        selectConcurrentCamera(cameraId);
    }

    @Override
    public void onSetPreferredAudioDevice(AudioDeviceInfo device) {
        setPreferredAudioDevice(device);
    }

    /*
     * The screen's actions
     */
    protected abstract void broadcastClick();

    protected abstract void muteClick();

    protected abstract void flipClick();

    protected abstract void flip(String cameraId, String physicalCameraId);

    abstract void selectConcurrentCamera(String cameraId);

    protected abstract void shootClick();

    /**
     * zoom and zoomClick answer whether the event was used; zoomClick gets the raw key code, which
     * is a volume key when ACTION_ZOOM is set.
     */
    protected abstract boolean zoom(float scale);

    protected abstract boolean zoomClick(int keyCode);

    /**
     * The result is the long click listener's answer: true consumes the press, so no normal click
     * follows.
     */
    protected abstract boolean pauseBroadcastClick();

    protected abstract void focus(int focusMode, float focusDistance);

    /**
     * @return the lock indicator's text, or null when nothing is locked (after an unlock too)
     */
    protected abstract String lock(boolean autoFocus, boolean autoExposure, boolean autoWhiteBalance);

    /**
     * Takes a linear factor, as onGain computes it, not decibels.
     */
    protected abstract void setGain(float gain);

    protected abstract void setPreferredAudioDevice(AudioDeviceInfo info);

    abstract void setAudioEffect(UUID type, boolean enable);
}
