/*
 * Runs the broadcast inside a foreground service so that it outlives the screen. The screen binds,
 * calls attach with its surface and Listener, and calls detach when it leaves; the service builds
 * the StreamerGL through StreamerSetup, starts the capture, and the Streamer.Listener callbacks,
 * whose handler is mHandler on the main looper, drive the connections, the retries, the recording
 * and the pause state. Every change ends in notifyState, which starts or cancels the idle
 * countdown, rebuilds the notification and tells the screen. The notification's buttons come back
 * as start intents that onStartCommand dispatches on.
 */
package com.dorsara.streamer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ServiceInfo;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioRecordingConfiguration;
import android.media.AudioRouting;
import android.media.MicrophoneInfo;
import android.net.Uri;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;
import android.view.View;

import androidx.core.text.HtmlCompat;
import androidx.preference.PreferenceManager;

import com.dorsara.libcommon.CameraInfo;
import com.dorsara.libcommon.ConnectionStatistics;
import com.dorsara.libcommon.PlatformUtils;
import com.dorsara.libcommon.UriResult;
import com.dorsara.libcommon.sntp.SntpUpdater;
import com.dorsara.libstream.ConnectionConfig;
import com.dorsara.libstream.FocusMode;
import com.dorsara.libstream.NdiConfig;
import com.dorsara.libstream.RistConfig;
import com.dorsara.libstream.SrtConfig;
import com.dorsara.libstream.Streamer;
import com.dorsara.libstream.StreamerGL;
import com.dorsara.libstream.VideoConfig;
import com.dorsara.streamer.cameramanager.CameraListHelper;
import com.dorsara.streamer.conditioner.StreamConditionerBase;
import com.dorsara.streamer.log.EventLog;
import com.dorsara.streamer.settingsutils.AudioSettings;
import com.dorsara.streamer.settingsutils.ConnectivitySettings;
import com.dorsara.streamer.settingsutils.MediaFileSettings;
import com.dorsara.streamer.settingsutils.Settings;
import com.dorsara.streamer.ui.LensSetup;
import com.dorsara.streamer.ui.SetupHolder;

import org.json.JSONObject;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The foreground service of the foreground-service and radio modes: it owns the StreamerGL (the
 * camera and microphone; only the microphone in radio mode), the connections, the recording, the
 * adaptive-bitrate conditioner and the NTP updater, so that a broadcast goes on while no screen is
 * shown. StreamerServiceActivity binds to it (LocalBinder), attaches its preview surface and hears
 * of the state through Listener; the notification tells the state and starts, stops, pauses or
 * mutes the broadcast, or ends the service. The connections are handled as on the main screen
 * (MainActivityBase).
 */
public class StreamerService extends Service implements Streamer.Listener, SntpUpdater.Listener {
    private static final String TAG = "StreamerService";

    /**
     * Each action comes back as the intent action of a start of this service (see action()), and
     * onStartCommand dispatches on it.
     */
    static final String ACTION_START = "com.dorsara.streamer.action.START";
    static final String ACTION_STOP = "com.dorsara.streamer.action.STOP";
    static final String ACTION_PAUSE = "com.dorsara.streamer.action.PAUSE";
    static final String ACTION_MUTE = "com.dorsara.streamer.action.MUTE";
    static final String ACTION_EXIT = "com.dorsara.streamer.action.EXIT";
    /**
     * One channel and one notification id, so startForeground, updateNotification and the idle
     * timeout always replace the same notification.
     */
    private static final String CHANNEL_ID = "streamer_service";
    private static final int NOTIFICATION_ID = 1;
    /** zoom change of one volume or zoom key press */
    private static final float ZOOM_KEY_STEP = 0.2f;

    /**
     * What the screen hears from the service, on the main thread (onAudioDelivered: on the
     * audio thread).
     */
    public interface Listener {
        Handler getHandler();

        /**
         * The camera runs: the cameras, the lens setup and the camera on show (its id and its
         * physical camera's id, null for none).
         */
        void updateCameraInfo(FocusMode focusMode, Map<String, CameraInfo> cameraInfo, boolean useCamera2,
                              String cameraId, String physicalCameraId, List<String> activeCameraIds,
                              Streamer.Size cameraGridSize, boolean isConcurrentCameraSession,
                              Streamer.ConcurrentCameraInfo concurrentCameraInfo);

        /**
         * Sent by flip with the ids the streamer reports after the switch, so with null ids the
         * screen learns which camera came next.
         */
        void changeCamera(String cameraId, String physicalCameraId, FocusMode focusMode);

        /**
         * Sent by selectConcurrentCamera once one camera of a concurrent session is chosen, or
         * both are shown again.
         */
        void updateConcurrentCamera(Streamer.ConcurrentCameraInfo concurrentCameraInfo);

        /**
         * landscape is true for every video orientation except portrait.
         */
        void updateVideoInfo(VideoConfig config, boolean landscape);

        /** the streamer, broadcast, recording or pause changed */
        void updateStreamerState();

        /** once a second */
        void updateStatistics(StreamerStats stats);

        /**
         * Called only when the audio meter setting was on when the capture started; offset and
         * length mark the samples inside buf.
         */
        void onAudioDelivered(byte[] buf, int offset, int length);

        /**
         * Followed by setActiveMicrophonesInfo on Android Q and later.
         */
        void onAudioRecordingConfigurationChanged(AudioRecordingConfiguration configuration);

        void setActiveMicrophonesInfo(List<MicrophoneInfo> microphones);

        /**
         * Each battery broadcast is passed on as it was received.
         */
        void updateBattery(Intent batteryIntent);

        /**
         * Android Q and later only; status is the PowerManager thermal status value.
         */
        void updateThermalStatus(int status);

        /** a message to show (connection failures, warnings, capture failures) */
        void onConnectionError(String errMsg);

        /** a recording or picture was saved at filePath */
        void onSave(String filePath);

        /**
         * state is the SCO audio state from the broadcast, or -1 when the extra is missing.
         */
        void onScoStatusChanged(int state);

        /** the service is gone; the next start of the screen starts it again */
        void serviceDied();

        /** the service stopped (its notification's exit, or stop()): the screen closes */
        void stopForeground();

        /**
         * Sent with the active camera's video size once the camera starts.
         */
        void updatePreviewRatio(Streamer.Size videoSize);

        /**
         * Sent after each flip with the torch state of the camera now shown.
         */
        void updateTorch(boolean isOn);
    }

    /**
     * The broadcast's figures of the last second: one entry per live connection in each array.
     */
    public static class StreamerStats {
        /**
         * Filled by mUpdateStatistics from a fresh object on every tick, so a listener may keep
         * the one it got.
         */
        public double fps;
        /** seconds since the broadcast started */
        public long duration;
        public boolean isRecording;
        /**
         * connName, connStatus and isPacketLossIncreasing share one index per connection, in
         * mConnectionId's insertion order; they start empty so a reader never finds null.
         */
        public String[] connName = new String[0];
        /** "bandwidth, traffic", or empty before the first figures */
        public String[] connStatus = new String[0];
        public boolean[] isPacketLossIncreasing = new boolean[0];
        /**
         * Retries posted and not yet run, copied from mRetryPending.
         */
        public int retryPending;
        /** shown when only the recording goes on */
        public String recOnlyWarning;
        /** the connections' status lines for the quick settings, by connection id */
        public Map<Long, String> infoMessages;
    }

    /**
     * Binding hands the screen this object, and getService returns the service itself, so the
     * screen calls its methods directly.
     */
    public class LocalBinder extends Binder {
        StreamerService getService() {
            return StreamerService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();
    /**
     * Main-looper handler: the statistics loop, retries, split recording, PTZ zoom and idle
     * countdown all run on it, and it is the handler given to the streamer and to the audio
     * recording listener.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Formatter mFormatter;

    /**
     * Volatile because mAudioCallback reads it from the audio thread while attach and detach
     * change it on the main thread.
     */
    private volatile Listener mListener;
    /**
     * Kept from attach so that a later createStreamer (from stopStreamer) builds with the screen's
     * last surface, size and rotation.
     */
    private Surface mSurface;
    private Streamer.Size mSurfaceSize;
    private int mVideoOrientation = StreamerGL.Orientations.LANDSCAPE;
    private int mDisplayRotation = Surface.ROTATION_0;
    /**
     * Lives across screens: attach and detach only swap its indicator view.
     */
    private AudioStreamPlayer mTalkbackPlayer;
    private View mTalkbackIndicator;

    /**
     * Null while released (setup mode, after stop, before the first attach) or when the build
     * failed; the public methods check it before use.
     */
    private StreamerGL mStreamer;
    /**
     * The setup that built mStreamer; its camera list, video config, flip ids and overlays are
     * used long after the build.
     */
    private StreamerSetup mSetup;
    /**
     * Read from the settings at each createStreamer; true means audio only, with no conditioner,
     * camera calls or layers.
     */
    private boolean mRadioMode;
    private StreamConditionerBase mConditioner;
    private SntpUpdater mNtpUpdater;
    private NsdManager mNsdManager;
    private PtzProcessor mPtzProcessor;
    /**
     * Null until the streamer reports a state, and reset to null on each build and release, so
     * isStreamerReady stays false until both captures report STARTED.
     */
    private Streamer.CaptureState mAudioCaptureState;
    private Streamer.CaptureState mVideoCaptureState;

    /**
     * While true, createStreamer does nothing and startBroadcast refuses.
     */
    private boolean mSetupMode;
    private boolean mBroadcastOn;
    private boolean mIsMuted;
    private boolean mPaused;
    /**
     * The camera shown before the pause, shown again on resume or when a paused broadcast ends.
     */
    private String mPausedCameraId;
    private String mPausedPhysicalCameraId;
    private boolean mIsRecordOn;
    /**
     * Split interval in ms taken when the recording starts; 0 means the recording is never split.
     */
    private int mRestartRecordInterval;
    /**
     * Wall-clock ms of the broadcast's start; the statistics count whole seconds from it.
     */
    private long mBroadcastStartTime;
    /**
     * Retries posted and not yet run; while it is above 0 a broadcast with no connection left
     * stays on.
     */
    private int mRetryPending;
    /**
     * Non-null while the broadcast records with no live connection.
     */
    private String mRecOnlyWarning;
    private int mLockedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    /**
     * The line the next buildNotification shows; a CharSequence so an error line can carry HTML
     * styling.
     */
    private CharSequence mNotificationText;
    // When the idle service stops itself (elapsedRealtime), 0 while it is not idle.
    private long mIdleDeadline;

    /**
     * True once mBluetoothReceiver is registered and SCO has been asked for; stopBluetooth undoes
     * both and clears it.
     */
    private boolean mUseBluetooth;
    /**
     * A Bluetooth input chosen before SCO was up; the receiver hands it to the streamer once SCO
     * connects.
     */
    private AudioDeviceInfo mNextBluetoothDevice;
    private PowerManager.OnThermalStatusChangedListener mThermalStatusListener;

    /**
     * Live connections by the streamer's connection id, in the order they were made; the
     * statistics arrays follow this order.
     */
    private final Map<Integer, Connection> mConnectionId = new LinkedHashMap<>();
    /**
     * Last state each connection reported; only connections in RECORD are measured.
     */
    private final Map<Integer, Streamer.ConnectionState> mConnectionState = new HashMap<>();
    /**
     * One per made connection, started afresh on CONNECTED.
     */
    private final Map<Integer, ConnectionStatistics> mConnectionStatistics = new HashMap<>();
    /**
     * Status lines keyed by the settings' Connection id, not the streamer's id; a failed
     * connection's line stays so the error is still shown, until the broadcast ends.
     */
    private final Map<Long, String> mConnectionInfoMessages = new LinkedHashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // Formats bandwidth, traffic and time for the statistics and the notification.
        mFormatter = new Formatter(this);
        mNotificationText = getString(R.string.notification_idle);
        // Camera preference changes reach the live camera through mCameraOptionListener; removed
        // in onDestroy.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(mCameraOptionListener);
        // Battery state for the screen and for the stop at a critical level; unregistered in
        // onDestroy.
        registerReceiver(mBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Thermal status exists on Q and later only; below that mThermalStatusListener stays
            // null and onDestroy skips its removal too.
            mThermalStatusListener = status -> {
                if (mListener != null) {
                    mListener.updateThermalStatus(status);
                }
            };
            ((PowerManager) getSystemService(Context.POWER_SERVICE)).addThermalStatusListener(mThermalStatusListener);
        }
        // Starts the once-a-second statistics loop, which reposts itself until onDestroy removes
        // it.
        mHandler.postDelayed(mUpdateStatistics, 1000);
    }

    /**
     * Each start (the screen's, or a notification action) keeps the service in the foreground.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground();
        // A start with no action, as from the screen, only refreshes the foreground notification
        // and skips notifyState.
        String action = intent != null ? intent.getAction() : null;
        // START while live and STOP while idle are ignored, so a stale notification tap does
        // nothing.
        if (ACTION_START.equals(action) && !mBroadcastOn) {
            // A refusal replaces the notification line, e.g. please_wait while the capture is
            // still starting, so a start from the notification tells why nothing began.
            String warning = startBroadcast();
            if (warning != null) {
                mNotificationText = warning;
            }
        } else if (ACTION_STOP.equals(action) && mBroadcastOn) {
            stopBroadcast();
        } else if (ACTION_PAUSE.equals(action)) {
            togglePause();
        } else if (ACTION_MUTE.equals(action)) {
            toggleMute();
        } else if (ACTION_EXIT.equals(action)) {
            // Returns before notifyState, which would post the notification again after stop
            // removed it.
            stop();
            return START_NOT_STICKY;
        }
        if (action != null) {
            notifyState();
        }
        // The system does not restart the service after killing it; the screen starts it again
        // once it hears serviceDied.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // The loops are removed first so none of them runs against the released streamer.
        mHandler.removeCallbacks(mUpdateStatistics);
        mHandler.removeCallbacks(mIdleCountdown);
        // Ends a live broadcast and the capture before the receivers and listeners go.
        releaseStreamer();
        if (mTalkbackPlayer != null) {
            mTalkbackPlayer.release();
            mTalkbackPlayer = null;
        }
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(mCameraOptionListener);
        unregisterReceiver(mBatteryReceiver);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ((PowerManager) getSystemService(Context.POWER_SERVICE)).removeThermalStatusListener(mThermalStatusListener);
        }
        // The screen hears the service is gone before the reference is dropped.
        if (mListener != null) {
            mListener.serviceDied();
            mListener = null;
        }
        super.onDestroy();
    }

    /*
     * The screen
     */

    /**
     * The screen shows the preview on surface and hears of the state; the streamer is made now
     * unless it runs already (a broadcast that went on without a screen).
     */
    public void attach(Listener listener, Surface surface, Streamer.Size surfaceSize, int videoOrientation,
                       int displayRotation, View talkbackIndicator) {
        mListener = listener;
        mSurface = surface;
        mSurfaceSize = surfaceSize;
        mVideoOrientation = videoOrientation;
        mDisplayRotation = displayRotation;
        mTalkbackIndicator = talkbackIndicator;
        // No streamer yet (first attach, or released for setup mode): build one with this surface;
        // otherwise the running one, perhaps live, only gets the new preview and rotation.
        if (mStreamer == null) {
            createStreamer();
        } else {
            mStreamer.setRotation(videoOrientation, displayRotation);
            mStreamer.attachPreview(surface, surfaceSize);
        }
        // The talkback player outlives screens; only its indicator view changes.
        if (mTalkbackPlayer == null) {
            mTalkbackPlayer = AudioStreamPlayer.newInstance(talkbackIndicator);
        } else {
            mTalkbackPlayer.setIndicator(talkbackIndicator);
        }
        // With a screen attached, notifyState also cancels any idle countdown.
        notifyState();
    }

    /**
     * The screen goes away: the broadcast (and the camera) go on without a preview.
     */
    public void detach() {
        if (mStreamer != null) {
            // Only the preview goes; capture, connections and recording keep running.
            mStreamer.detachPreview();
        }
        if (mTalkbackPlayer != null) {
            mTalkbackPlayer.setIndicator(null);
        }
        mSurface = null;
        mSurfaceSize = null;
        mTalkbackIndicator = null;
        // mListener is cleared before notifyState, so checkIdle sees no screen and may start the
        // idle countdown.
        mListener = null;
        notifyState();
    }

    public void setSurfaceSize(Streamer.Size surfaceSize) {
        // Stored as well, so a later createStreamer builds with it.
        mSurfaceSize = surfaceSize;
        if (mStreamer != null) {
            mStreamer.setSurfaceSize(surfaceSize);
        }
    }

    public void setRotation(int videoOrientation, int displayRotation) {
        mVideoOrientation = videoOrientation;
        mDisplayRotation = displayRotation;
        if (mStreamer != null) {
            mStreamer.setRotation(videoOrientation, displayRotation);
        }
    }

    public StreamerGL getStreamer() {
        return mStreamer;
    }

    /**
     * The settings screen is open: the camera and microphone are let go (unless live) so that the
     * streamer is made again from the new settings (stopStreamer, attach); no broadcast starts
     * meanwhile.
     */
    public void setupMode(boolean setupMode) {
        mSetupMode = setupMode;
        // A live broadcast keeps its streamer; turning setup mode off rebuilds nothing here.
        if (setupMode && !mBroadcastOn) {
            releaseStreamer();
            // The Start action disappears, as isStreamerReady is now false.
            notifyState();
        }
    }

    /**
     * Makes the streamer again from the settings (the screen is back from the settings).
     */
    public void stopStreamer() {
        // A live broadcast is never rebuilt; the new settings wait until it ends.
        if (mBroadcastOn) {
            return;
        }
        releaseStreamer();
        // The talkback connection may have changed too: it starts again from the settings.
        if (mTalkbackPlayer != null) {
            mTalkbackPlayer.release();
            mTalkbackPlayer = null;
        }
        // A screen attached: its preview shows the new streamer (else the next attach makes both).
        if (mListener != null) {
            // createStreamer still returns at once if setup mode is on.
            createStreamer();
            mTalkbackPlayer = AudioStreamPlayer.newInstance(mTalkbackIndicator);
        }
        notifyState();
    }

    /**
     * Ends everything: the service leaves the foreground and stops; the screen closes.
     */
    public void stop() {
        releaseStreamer();
        // The screen is told to close and dropped first, so nothing that follows reaches it.
        if (mListener != null) {
            mListener.stopForeground();
            mListener = null;
        }
        // STOP_FOREGROUND_REMOVE needs API 24; older releases take the boolean form; both remove
        // the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(STOP_FOREGROUND_REMOVE);
        } else {
            stopForeground(true);
        }
        stopSelf();
    }

    /*
     * The streamer
     */

    private void createStreamer() {
        // In setup mode mStreamer stays null; stopStreamer or the next attach builds it later.
        if (mSetupMode) {
            return;
        }
        // Radio mode is read at each build, so a change in the settings takes effect from the next
        // createStreamer.
        mRadioMode = AudioSettings.radioMode(this);
        mSetup = new StreamerSetup(this);
        mStreamer = mSetup.build(this, mSurface, mSurfaceSize, Settings.fullScreenPreview(this),
                mVideoOrientation, mDisplayRotation, mRadioMode ? Streamer.Mode.AUDIO_ONLY : Streamer.Mode.AUDIO_VIDEO);
        // A failed build is reported and mStreamer stays null: no active camera means the camera
        // failed, otherwise the encoder did.
        if (mStreamer == null) {
            showMessage(getString(mSetup.mActiveCamera == null ?
                    R.string.video_status_fail : R.string.video_status_encoder_fail));
            return;
        }
        // A new streamer starts unmuted with unknown capture states; the states come back through
        // the capture callbacks.
        mIsMuted = false;
        mAudioCaptureState = null;
        mVideoCaptureState = null;
        // Nothing to adapt without video.
        mConditioner = mRadioMode ? null : mSetup.newConditioner();
        // A new NTP updater per streamer; sync starts it, and each onNtpUpdate sets the streamer's
        // time.
        mNtpUpdater = new SntpUpdater(Settings.ntpServer(this));
        mNtpUpdater.setListener(this);
        mNtpUpdater.sync();
        mPtzProcessor = new PtzProcessor();

        startAudioCapture();
        if (!mRadioMode) {
            mStreamer.startVideoCapture();
            // When the updater reports itself active, its time is set now rather than at its next
            // update.
            if (mNtpUpdater.isActive()) {
                mStreamer.setPreciseTime(mNtpUpdater.getTime());
            }
        }
        notifyState();
    }

    /**
     * Connections, then the recording, the microphone and the camera.
     */
    private void releaseStreamer() {
        // Connections go first, while the streamer that owns them still exists.
        if (mBroadcastOn) {
            releaseConnections();
        }
        // The PTZ loop is removed before its processor goes null.
        mHandler.removeCallbacks(mPtzZoom);
        mPtzProcessor = null;
        if (mNtpUpdater != null) {
            mNtpUpdater.cancel();
            mNtpUpdater = null;
        }
        // Discovery, started by the first NDI connection, stops with the streamer using the same
        // listener.
        if (mNsdManager != null) {
            mNsdManager.stopServiceDiscovery(mDiscoveryListener);
            mNsdManager = null;
        }
        stopBluetooth();
        if (mStreamer != null) {
            // Recording, audio and video are stopped before the streamer itself is released.
            mSetup.cancelOverlays();
            mStreamer.stopRecord();
            mStreamer.stopAudioCapture();
            mStreamer.stopVideoCapture();
            mStreamer.release();
            mStreamer = null;
        }
        // Cleared so isStreamerReady is false and the next build starts from unknown states.
        mConditioner = null;
        mAudioCaptureState = null;
        mVideoCaptureState = null;
    }

    /**
     * With a Bluetooth microphone the capture starts once SCO is up (mBluetoothReceiver).
     */
    private void startAudioCapture() {
        // The receiver is registered before startBluetoothSco so the SCO broadcast that follows is
        // heard; a thrown error is only logged, and the capture then waits for a headset to
        // connect.
        if (AudioSettings.useBluetooth(this)) {
            registerForBluetooth();
            try {
                ((AudioManager) getSystemService(AUDIO_SERVICE)).startBluetoothSco();
            } catch (Exception e) {
                Log.w(TAG, "startBluetoothSco: " + e);
            }
        } else {
            startAudioRecording();
        }
    }

    private void startAudioRecording() {
        // The audio meter setting is read now: with it off no samples reach the screen until the
        // capture starts again.
        mStreamer.startAudioCapture(Settings.showAudioMeter(this) ? mAudioCallback : null, mAudioRecordingStateListener);
    }

    public boolean isStreamerReady() {
        // Radio mode needs only the microphone, e.g. audio STARTED with video still null is ready
        // in radio mode and not ready otherwise.
        return mStreamer != null && mAudioCaptureState == Streamer.CaptureState.STARTED
                && (mRadioMode || mVideoCaptureState == Streamer.CaptureState.STARTED);
    }

    public boolean isBroadcastOn() {
        return mBroadcastOn;
    }

    public boolean isPaused() {
        return mPaused;
    }

    public boolean isRecordOn() {
        return mIsRecordOn;
    }

    public boolean isMuted() {
        return mIsMuted;
    }

    public boolean canFlip() {
        // Radio mode never flips; otherwise there must be more than one camera in the setup's
        // list.
        return mStreamer != null && !mRadioMode && mSetup.mCameraList.size() > 1;
    }

    /**
     * The screen orientation a broadcast started with live rotation and the orientation lock
     * keeps, while it is live.
     */
    public int getLockedOrientation() {
        return mLockedOrientation;
    }

    /*
     * Broadcast (as MainActivityBase's createConnections, createConnection, releaseConnections)
     */

    /**
     * @return null when the broadcast started (or only the recording), else what stands in the way
     */
    public String startBroadcast() {
        // Already live: nothing to do, and no warning.
        if (mBroadcastOn) {
            return null;
        }
        if (mSetupMode) {
            return getString(R.string.notification_setup_cant_start);
        }
        if (!isStreamerReady()) {
            // no_bluetooth only when a Bluetooth start waits for SCO and the microphone has
            // reported nothing yet; otherwise the capture is still starting.
            return getString(mUseBluetooth && mAudioCaptureState == null ? R.string.no_bluetooth : R.string.please_wait);
        }
        List<Connection> connections = ConnectivitySettings.connections(this);
        // Recording alone is enough to start.
        if (!MediaFileSettings.record(this)) {
            // Without recording, an empty list or no network ends the start before any connection
            // is made.
            if (connections.isEmpty()) {
                return getString(R.string.no_uri);
            }
            if (!ConnectivitySettings.isConnected(this)) {
                return getString(R.string.not_connected);
            }
        }
        // Each connection shows connecting until its first figures or an error replace the line;
        // createConnection may still leave it out (unsupported scheme, bad URI, id -1).
        for (Connection connection : connections) {
            mConnectionInfoMessages.put(connection.id, getString(R.string.connection_status,
                    connection.name, getString(R.string.connecting)));
            createConnection(connection);
        }
        mIsRecordOn = startRecord();
        // Nothing made and no recording: the connecting lines are removed and nothing starts, e.g.
        // one connection with an unsupported scheme and recording off.
        if (mConnectionId.isEmpty() && !mIsRecordOn) {
            mConnectionInfoMessages.clear();
            return getString(R.string.no_uri);
        }
        // The broadcast counts as on from here, even when only the recording runs.
        mBroadcastOn = true;
        mBroadcastStartTime = System.currentTimeMillis();
        mRecOnlyWarning = null;
        if (!mConnectionId.isEmpty()) {
            // The conditioner only starts with at least one connection to adapt.
            if (mConditioner != null) {
                mConditioner.start(mStreamer);
            }
            // The notification names the first connection in insertion order.
            mNotificationText = getString(R.string.notification_connecting, mConnectionId.values().iterator().next().name);
        } else {
            mRecOnlyWarning = getString(R.string.recording_to_file_initial);
            mNotificationText = mRecOnlyWarning;
        }
        // The screen is held in the orientation the video starts in, e.g. PORTRAIT gives
        // SENSOR_PORTRAIT and anything else SENSOR_LANDSCAPE.
        if (Settings.liveRotation(this) && Settings.lockOrientationOnStreamStart(this)) {
            mLockedOrientation = mVideoOrientation == StreamerGL.Orientations.PORTRAIT ?
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        }
        notifyState();
        return null;
    }

    public void stopBroadcast() {
        releaseConnections();
        notifyState();
    }

    private void createConnection(Connection connection) {
        // The scheme picks the config type; an unsupported scheme or a URISyntaxException leaves
        // the connection out without a message.
        String scheme = Uri.parse(connection.url).getScheme();
        if (!UriResult.isSupported(scheme)) {
            return;
        }
        int id;
        try {
            if (UriResult.isSrt(scheme)) {
                SrtConfig config = ConnectionHelper.toSrtConfig(connection, this);
                // A maxbw judged too low is replaced by 0, and the user is warned.
                if (ConnectionHelper.isMaxbwLow(config)) {
                    config.maxbw = 0;
                    showMessage(getString(R.string.low_maxbw_warning));
                }
                // In radio mode each connection type is set to carry audio only.
                if (mRadioMode) {
                    config.mode = Streamer.Mode.AUDIO_ONLY;
                }
                id = mStreamer.createConnection(config);
            } else if (UriResult.isRist(scheme)) {
                RistConfig config = ConnectionHelper.toRistConfig(connection);
                if (mRadioMode) {
                    config.mode = Streamer.Mode.AUDIO_ONLY;
                }
                id = mStreamer.createConnection(config);
            } else if (UriResult.isNdi(scheme)) {
                // Service discovery starts with the first NDI connection.
                if (mNsdManager == null) {
                    mNsdManager = (NsdManager) getSystemService(Context.NSD_SERVICE);
                    if (mNsdManager != null) {
                        mNsdManager.discoverServices("_http._tcp", NsdManager.PROTOCOL_DNS_SD, mDiscoveryListener);
                    }
                }
                // No NSD service is available: the NDI connection is left out.
                if (mNsdManager == null) {
                    return;
                }
                NdiConfig config = ConnectionHelper.toNdiConfig(connection, this);
                if (mRadioMode) {
                    config.mode = Streamer.Mode.AUDIO_ONLY;
                }
                id = mStreamer.createConnection(config);
            } else {
                ConnectionConfig config = ConnectionHelper.toConnectionConfig(connection, this);
                if (mRadioMode) {
                    config.mode = Streamer.Mode.AUDIO_ONLY;
                } else if (UriResult.isRtmp(scheme) && "video/hevc".equals(mStreamer.getVideoCodecType())) {
                    showMessage(getString(R.string.hevc_over_rtmp_warning, connection.name));
                }
                id = mStreamer.createConnection(config);
            }
        } catch (URISyntaxException e) {
            return;
        }
        // -1 means the streamer did not make the connection, so nothing is kept for it.
        if (id == -1) {
            return;
        }
        // Only made connections enter the maps and the conditioner.
        mConnectionId.put(id, connection);
        mConnectionStatistics.put(id, new ConnectionStatistics());
        if (mConditioner != null) {
            mConditioner.addConnection(id);
        }
    }

    private void releaseConnection(int id) {
        // The maps are cleared before the streamer releases the id, so a late state callback finds
        // no connection and is ignored; the info line is kept so an error stays shown.
        mConnectionId.remove(id);
        mConnectionState.remove(id);
        mConnectionStatistics.remove(id);
        if (mStreamer != null) {
            mStreamer.releaseConnection(id);
        }
        if (mConditioner != null) {
            mConditioner.removeConnection(id);
        }
    }

    private void releaseConnections() {
        // Cleared first, so that retries still queued do nothing.
        mBroadcastOn = false;
        // Iterates a copy, since releaseConnection removes from mConnectionId.
        for (Integer id : new ArrayList<>(mConnectionId.keySet())) {
            releaseConnection(id);
        }
        mRetryPending = 0;
        // Queued retries are removed by their token, and the counter is zeroed to match.
        mHandler.removeCallbacksAndMessages(RETRY_TOKEN);
        // The recording ends with the broadcast, even when it was the only thing live.
        stopRecord();
        if (mConditioner != null) {
            mConditioner.stop();
        }
        // A paused broadcast shows its camera again; the next broadcast starts with sound.
        if (mPaused && mStreamer != null) {
            mStreamer.flip(mPausedCameraId, mPausedPhysicalCameraId);
            mSetup.loadOverlays(mStreamer, mHandler, false);
        }
        mPaused = false;
        // The next broadcast starts with sound.
        mute(false);
        mConnectionInfoMessages.clear();
        mRecOnlyWarning = null;
        // The orientation lock only holds while live.
        mLockedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        mNotificationText = getString(R.string.notification_idle);
    }

    /**
     * Ends a broadcast that has no connection left and no retry to come, unless its recording
     * goes on.
     */
    private void maybeStopBroadcast() {
        if (mConnectionId.isEmpty() && mRetryPending == 0) {
            // A recording keeps the broadcast on, now showing the recording-only warning.
            if (mIsRecordOn) {
                mRecOnlyWarning = getString(R.string.recording_to_file);
            } else {
                releaseConnections();
            }
            // Nothing is done while a connection or a posted retry remains.
            notifyState();
        }
    }

    /**
     * Tags every posted retry so releaseConnections can remove them all at once.
     */
    private static final Object RETRY_TOKEN = new Object();

    private void retry(final Connection connection, int timeoutMs) {
        // Counted when posted, so maybeStopBroadcast keeps the broadcast on while the retry waits.
        mRetryPending++;
        // postAtTime takes uptime; e.g. a 5000 ms timeout runs the retry 5 s from now.
        mHandler.postAtTime(() -> {
            // If the broadcast ended meanwhile, the retry does nothing; releaseConnections already
            // zeroed the counter.
            if (mBroadcastOn) {
                mRetryPending--;
                // Not ready, as after a capture failure: the connection is dropped, and with
                // nothing else left maybeStopBroadcast ends the broadcast.
                if (isStreamerReady()) {
                    createConnection(connection);
                }
                maybeStopBroadcast();
            }
        }, RETRY_TOKEN, android.os.SystemClock.uptimeMillis() + timeoutMs);
    }

    private boolean startRecord() {
        // Any earlier recording and its split timer end first.
        stopRecord();
        boolean started = MediaFileSettings.startRecord(this, mStreamer);
        if (started) {
            // The interval is read only on success; the STARTED state in onRecordStateChanged
            // schedules the split from it.
            mRestartRecordInterval = MediaFileSettings.recordingIntervalMillis(this);
        }
        return started;
    }

    private void stopRecord() {
        // Cleared before the streamer stops, so maybeStopBroadcast sees the recording as off.
        mIsRecordOn = false;
        mHandler.removeCallbacks(mSplitRecord);
        mRestartRecordInterval = 0;
        if (mStreamer != null) {
            mStreamer.stopRecord();
        }
    }

    private final Runnable mSplitRecord = () -> {
        // A split that fails ends the recording and, with no connection left, the broadcast; the
        // next split is posted on STARTED, not here.
        if (mStreamer != null && !MediaFileSettings.splitRecord(this, mStreamer)) {
            stopRecord();
            maybeStopBroadcast();
        }
    };

    /**
     * Pausing a live broadcast sends black frames, with the pause list's image layers, and silence
     * (the camera is let go); resuming shows the same camera and the active layers again. Radio
     * mode pauses the sound only; not offered with concurrent cameras.
     */
    public boolean togglePause() {
        // Refused with no streamer, while idle, or with a concurrent session outside radio mode;
        // the result tells the caller whether the state changed.
        if (mStreamer == null || !mBroadcastOn || (!mRadioMode
                && mStreamer.getConcurrentCameraInfo().mode != Streamer.ConcurrentCameraMode.OFF)) {
            return false;
        }
        mPaused = !mPaused;
        if (!mRadioMode) {
            if (mPaused) {
                // The ids are taken before flip(null, null) lets the camera go, so resume can
                // return to the same camera.
                mPausedCameraId = mStreamer.getCameraId();
                mPausedPhysicalCameraId = mStreamer.getPhysicalCameraId();
                mStreamer.flip(null, null);
            } else {
                mStreamer.flip(mPausedCameraId, mPausedPhysicalCameraId);
            }
            // The overlays follow the new state: the pause list while paused, the active layers
            // after.
            mSetup.loadOverlays(mStreamer, mHandler, mPaused);
        }
        // Silence stays on while paused or muted, e.g. resuming a muted broadcast keeps it silent.
        mStreamer.setSilence(mPaused || mIsMuted);
        notifyState();
        return true;
    }

    public void toggleMute() {
        mute(!mIsMuted);
        notifyState();
    }

    /**
     * Ignored until the microphone runs.
     */
    private void mute(boolean mute) {
        // Before the microphone runs, the flag and the silence stay as they are.
        if (mStreamer != null && mAudioCaptureState == Streamer.CaptureState.STARTED) {
            mIsMuted = mute;
            mStreamer.setSilence(mIsMuted || mPaused);
        }
    }

    /*
     * Camera
     */

    /**
     * Tells the screen of the cameras, the camera on show and its lens setup (the quick
     * settings are built from them), once the camera runs.
     */
    public void requestCameraInfo() {
        // Nothing to send without a screen, without a running camera, or in radio mode.
        if (mListener == null || mStreamer == null || mRadioMode
                || mVideoCaptureState != Streamer.CaptureState.STARTED) {
            return;
        }
        Streamer.ConcurrentCameraInfo concurrentCameraInfo = mStreamer.getConcurrentCameraInfo();
        // The stream size is sent long side first, e.g. 720x1280 is sent as 1280x720, whatever the
        // orientation.
        Streamer.Size streamSize = mSetup.mVideoConfig.videoSize;
        // The second id is the physical camera's, as the lens setups and the quick settings key
        // them (CameraListHelper.uuid), and not the other camera of a concurrent session.
        mListener.updateCameraInfo(mStreamer.getFocusMode(), CameraListHelper.toMap(mSetup.mCameraList, true),
                mSetup.mUseCamera2, mStreamer.getCameraId(), mStreamer.getPhysicalCameraId(), mSetup.mFlipUuids,
                new Streamer.Size(Math.max(streamSize.width, streamSize.height), Math.min(streamSize.width, streamSize.height)),
                concurrentCameraInfo.mode != Streamer.ConcurrentCameraMode.OFF, concurrentCameraInfo);
    }

    public boolean isZoomSupported() {
        return mStreamer != null && mStreamer.isZoomSupported();
    }

    public float getZoom() {
        return mStreamer != null ? mStreamer.getZoom() : 1f;
    }

    /**
     * Held within 1x and the camera's maximum.
     */
    public boolean zoom(float scale) {
        // false tells the caller the camera cannot zoom, so it can handle the key itself.
        if (!isZoomSupported()) {
            return false;
        }
        mStreamer.zoomTo(scale);
        return true;
    }

    public boolean zoom(boolean increase) {
        // Steps from the current zoom, so repeated presses add up, e.g. 1.0, 1.2, 1.4.
        return zoom(getZoom() + (increase ? ZOOM_KEY_STEP : -ZOOM_KEY_STEP));
    }

    /**
     * Applies the live lens setup, which the screen changed (focus mode and distance) or the
     * quick settings did through the preferences (mCameraOptionListener).
     */
    public void focus() {
        if (mStreamer != null) {
            mStreamer.focus();
        }
    }

    /**
     * The screen set the locks of the active lens setup; what the next capture result shows is
     * fixed (Camera2 with one camera).
     */
    public void lock() {
        // Nothing without a streamer or a lens setup for the camera on show.
        LensSetup lensSetup = getActiveLensSetup();
        if (lensSetup != null) {
            StreamerSetup.lockOnNextCapture(mStreamer, mHandler, lensSetup);
        }
    }

    /**
     * The lens setup (locks, colour temperature) of the camera on show, or null.
     */
    public LensSetup getActiveLensSetup() {
        if (mStreamer == null) {
            return null;
        }
        return SetupHolder.getInstance().getLensSetup(mStreamer.getCameraId(), mStreamer.getPhysicalCameraId());
    }

    private final SharedPreferences.OnSharedPreferenceChangeListener mCameraOptionListener = (preferences, key) -> {
        // Every preference change passes through here; a null key is skipped, and
        // applyCameraOption gets the key with the current focus mode.
        if (mStreamer != null && key != null && !mRadioMode) {
            StreamerSetup.applyCameraOption(this, key, mStreamer.getFocusMode(), mSetup.mUseCamera2);
        }
    };

    /**
     * To the given camera, or the next one with null ids; each camera keeps its own zoom and lens
     * setup.
     */
    public void flip(String cameraId, String physicalCameraId) {
        // Refused while paused, since resume restores the paused camera.
        if (mStreamer == null || mVideoCaptureState != Streamer.CaptureState.STARTED || mPaused) {
            return;
        }
        // Both ids null means the streamer picks the next camera.
        if (cameraId == null && physicalCameraId == null) {
            mStreamer.flip();
        } else {
            mStreamer.flip(cameraId, physicalCameraId);
        }
        if (mListener != null) {
            mListener.changeCamera(mStreamer.getCameraId(), mStreamer.getPhysicalCameraId(), mStreamer.getFocusMode());
            mListener.updateTorch(mStreamer.isTorchOn());
        }
    }

    /**
     * In a concurrent session: one camera shown alone, or both again with null.
     */
    public void selectConcurrentCamera(String cameraId) {
        if (mStreamer == null || mVideoCaptureState != Streamer.CaptureState.STARTED) {
            return;
        }
        // A null physical id chooses a camera of the session; a null cameraId shows both again.
        mStreamer.flip(cameraId, null);
        if (mListener != null) {
            mListener.updateConcurrentCamera(mStreamer.getConcurrentCameraInfo());
        }
    }

    public void toggleFlash() {
        if (mStreamer != null && mVideoCaptureState == Streamer.CaptureState.STARTED) {
            mStreamer.toggleTorch();
        }
    }

    public void snapshot() {
        if (mStreamer != null && mVideoCaptureState == Streamer.CaptureState.STARTED) {
            // The saved picture is reported later through onSnapshotStateChanged.
            MediaFileSettings.takeSnapshot(this, mStreamer);
        }
    }

    /*
     * Layers
     */

    /**
     * The quick settings stored the image layers' active flags (the set of active ids): the
     * streamer gets the layers again.
     */
    public void setOverlays(HashSet<Long> activeLayerIds) {
        // loadOverlays rebuilds the layers for the current state, the pause list while paused.
        if (mStreamer != null && !mRadioMode) {
            mSetup.loadOverlays(mStreamer, mHandler, mPaused);
        }
    }

    /**
     * @param layerId the web layer's id, as the quick settings give it
     */
    public void onWebLayerChange(String layerId, boolean added) {
        if (mStreamer != null) {
            StreamerSetup.setWebLayer(mStreamer, layerId, added);
        }
    }

    /*
     * Audio
     */

    public void setGain(float gain) {
        if (mStreamer != null) {
            mStreamer.setGain(gain);
        }
    }

    public void setAudioEffect(UUID type, boolean enable) {
        if (mStreamer != null) {
            mStreamer.setAudioEffect(type, enable);
        }
    }

    /**
     * A Bluetooth input needs SCO up first; it is chosen once SCO is connected.
     */
    public void setPreferredAudioDevice(AudioDeviceInfo info) {
        // Ignored until the microphone runs.
        if (mStreamer == null || mAudioCaptureState != Streamer.CaptureState.STARTED) {
            return;
        }
        // A Bluetooth input while SCO is not in use is kept and selected by mBluetoothReceiver
        // once SCO connects; with SCO already in use, every device goes straight to the streamer.
        if ((info.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || info.getType() == AudioDeviceInfo.TYPE_BLE_HEADSET
                || info.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) && !mUseBluetooth) {
            registerForBluetooth();
            try {
                mNextBluetoothDevice = info;
                ((AudioManager) getSystemService(AUDIO_SERVICE)).startBluetoothSco();
            } catch (Exception e) {
                Log.w(TAG, "startBluetoothSco: " + e);
            }
        } else {
            mStreamer.setPreferredDevice(info);
        }
    }

    private void registerForBluetooth() {
        // Registers once; a second call does nothing until stopBluetooth.
        if (mUseBluetooth) {
            return;
        }
        mUseBluetooth = true;
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        registerReceiver(mBluetoothReceiver, filter);
    }

    private void stopBluetooth() {
        if (!mUseBluetooth) {
            return;
        }
        try {
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            // Back to normal mode, SCO off, receiver off; an exception is logged and the fields
            // are still reset.
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.stopBluetoothSco();
            unregisterReceiver(mBluetoothReceiver);
        } catch (Exception e) {
            Log.w(TAG, "stopBluetooth: " + e);
        }
        mUseBluetooth = false;
        mNextBluetoothDevice = null;
    }

    /**
     * SCO connected: the capture starts in communication mode, or the chosen Bluetooth input is
     * taken; a headset that connects asks for SCO again.
     */
    private final BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(intent.getAction())) {
                // -1 when the extra is missing; the screen gets the value as it came.
                int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                if (mListener != null) {
                    mListener.onScoStatusChanged(state);
                }
                if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED && mStreamer != null) {
                    // No device was chosen, so this SCO came from startAudioCapture: the capture
                    // starts now in communication mode.
                    if (mNextBluetoothDevice == null) {
                        ((AudioManager) getSystemService(AUDIO_SERVICE)).setMode(AudioManager.MODE_IN_COMMUNICATION);
                        startAudioRecording();
                    } else {
                        // The chosen input is taken once, then forgotten.
                        mStreamer.setPreferredDevice(mNextBluetoothDevice);
                        mNextBluetoothDevice = null;
                    }
                }
            } else if (intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1) == BluetoothHeadset.STATE_CONNECTED
                    && mStreamer != null) {
                startAudioCapture();
            }
        }
    };

    private final Streamer.AudioCallback mAudioCallback = new Streamer.AudioCallback() {
        @Override
        public void onAudioDelivered(int audioFormat, byte[] audioBuffer, int offset, int length, int channelCount, int sampleRate) {
            // mListener is read once into a local, as detach may clear it on the main thread
            // between the check and the call.
            Listener listener = mListener;
            if (listener != null) {
                listener.onAudioDelivered(audioBuffer, offset, length);
            }
        }
    };

    private final Streamer.AudioRecordingStateListener mAudioRecordingStateListener = new Streamer.AudioRecordingStateListener() {
        @Override
        public Handler getHandler() {
            // Handed to the streamer as the handler for these callbacks.
            return mHandler;
        }

        @Override
        public void onAudioRecordingConfigurationChanged(AudioRecordingConfiguration configuration) {
            // The active microphones are read from the streamer only on Q and later.
            if (mListener != null && mStreamer != null) {
                mListener.onAudioRecordingConfigurationChanged(configuration);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    mListener.setActiveMicrophonesInfo(mStreamer.getActiveMicrophones());
                }
            }
        }

        @Override
        public void onRoutingChanged(AudioRouting audioRouting) {
            Log.d(TAG, "onRoutingChanged");
        }
    };

    /*
     * Streamer.Listener
     */

    @Override
    public Handler getHandler() {
        return mHandler;
    }

    @Override
    public void onConnectionStateChanged(int connectionId, Streamer.ConnectionState state, Streamer.Status status, JSONObject info) {
        EventLog.Logd(TAG, "onConnectionStateChanged, connectionId=" + connectionId + ", state=" + state + ", status=" + status);
        // Events for connections already released, or after the streamer is gone, are ignored.
        Connection connection = mConnectionId.get(connectionId);
        if (mStreamer == null || connection == null) {
            return;
        }
        mConnectionState.put(connectionId, state);
        switch (state) {
            // These states are only stored; RECORD is what the statistics loop looks for.
            case INITIALIZED:
            case SETUP:
            case RECORD:
                break;
            case CONNECTED:
                // Statistics count from the moment the connection is up.
                ConnectionStatistics statistics = mConnectionStatistics.get(connectionId);
                if (statistics != null) {
                    statistics.init();
                }
                break;
            case KEY_FRAME_REQUIRED:
                // A key frame is required, so the encoder is asked for one.
                mStreamer.requestSyncFrame();
                break;
            default:
                // Any other state is a failure: the connection goes, and a retryTimeoutMs of 0 or
                // less means no retry.
                releaseConnection(connectionId);
                int timeout = ConnectivitySettings.retryTimeoutMs(this);
                // No retry after an authentication failure.
                if (status != Streamer.Status.AUTH_FAIL && timeout > 0) {
                    retry(connection, timeout);
                }
                String message = Formatter.getMessage(this, connection, status, info, timeout);
                // For the notification, the name and one more character are cut off the message,
                // e.g. name "cam" and message "cam: timeout" leave " timeout"; a shorter message
                // leaves an empty string.
                mConnectionInfoMessages.put(connection.id, message);
                // The status line is "name: message".
                mNotificationText = HtmlCompat.fromHtml(getString(R.string.notification_error, connection.name,
                        message.substring(Math.min(message.length(), connection.name.length() + 1))),
                        HtmlCompat.FROM_HTML_MODE_LEGACY);
                showMessage(message);
                // Runs after retry, so a posted retry keeps the broadcast on.
                maybeStopBroadcast();
                notifyState();
                break;
        }
    }

    @Override
    public void onVideoCaptureStateChanged(Streamer.CaptureState state) {
        EventLog.Logd(TAG, "onVideoCaptureStateChanged, state=" + state);
        // Stored even after the streamer is gone, so the ready check reads the last reported
        // state.
        mVideoCaptureState = state;
        if (mStreamer == null) {
            return;
        }
        switch (state) {
            case STARTED:
                FocusMode focusMode = mStreamer.getFocusMode();
                // The lens setups are built for the camera list once the camera runs; the active
                // one then takes the colour temperature factor from the settings.
                SetupHolder.getInstance().init(mSetup.mCameraList, focusMode);
                LensSetup lensSetup = getActiveLensSetup();
                if (lensSetup != null) {
                    lensSetup.awbFactor = StreamerSetup.colorTemperatureFactor(this);
                }
                if (mListener != null) {
                    mListener.updatePreviewRatio(mStreamer.getActiveCameraVideoSize());
                    mListener.updateVideoInfo(mSetup.mVideoConfig, mVideoOrientation != StreamerGL.Orientations.PORTRAIT);
                }
                // Now that the state is STARTED, requestCameraInfo sends the camera list.
                requestCameraInfo();
                // The streamer may now be ready, which adds the Start action.
                notifyState();
                break;
            case STOPPED:
                break;
            default:
                // ENCODER_FAIL gets its own message; every other failure gets the general one.
                captureFailed(mStreamer::stopVideoCapture, state == Streamer.CaptureState.ENCODER_FAIL ?
                        R.string.video_status_encoder_fail : R.string.video_status_fail);
                break;
        }
    }

    @Override
    public void onAudioCaptureStateChanged(Streamer.CaptureState state) {
        EventLog.Logd(TAG, "onAudioCaptureStateChanged, state=" + state);
        mAudioCaptureState = state;
        if (mStreamer == null) {
            return;
        }
        switch (state) {
            case STARTED:
                // Audio STARTED can make the streamer ready, so the notification and the screen
                // are refreshed.
                notifyState();
                break;
            case STOPPED:
                break;
            default:
                captureFailed(mStreamer::stopAudioCapture, state == Streamer.CaptureState.ENCODER_FAIL ?
                        R.string.audio_status_encoder_fail : R.string.audio_status_fail);
                break;
        }
    }

    /** A capture failed: the recording and that capture stop, the user is told why, and a broadcast left without connections ends. */
    private void captureFailed(Runnable stopCapture, int messageId) {
        // The recording stops first, so maybeStopBroadcast ends a broadcast that has no connection
        // and no retry left.
        stopRecord();
        stopCapture.run();
        showMessage(getString(messageId));
        maybeStopBroadcast();
    }

    @Override
    public void onRecordStateChanged(Streamer.RecordState state, Uri uri, Streamer.SaveMethod saveMethod) {
        EventLog.Logd(TAG, "onRecordStateChanged, state=" + state);
        switch (state) {
            case STARTED:
                // The next part of the recording, after the split interval (0: never).
                if (mRestartRecordInterval > 0) {
                    mHandler.postDelayed(mSplitRecord, mRestartRecordInterval);
                }
                break;
            case STOPPED:
                // A stopped recording reports its saved file.
                onSaveFinished(uri, saveMethod);
                break;
            case FAILED:
                showMessage(getString(R.string.err_record_failed));
                // Recording off: with no connection or retry left, the broadcast ends.
                mIsRecordOn = false;
                maybeStopBroadcast();
                break;
        }
        notifyState();
    }

    @Override
    public void onSnapshotStateChanged(Streamer.RecordState state, Uri uri, Streamer.SaveMethod saveMethod) {
        // Only a finished snapshot is reported; other states are ignored.
        if (state == Streamer.RecordState.STOPPED) {
            onSaveFinished(uri, saveMethod);
        }
    }

    private void onSaveFinished(Uri uri, Streamer.SaveMethod saveMethod) {
        // The path may come back at once, or later through the scan callback, which is moved to
        // the main thread; a null or empty path and a null scanned uri are not reported.
        String path = MediaFileSettings.onSaveFinished(this, uri, saveMethod,
                (scannedPath, scannedUri) -> mHandler.post(() -> {
                    if (scannedUri != null && mListener != null) {
                        mListener.onSave(scannedPath);
                    }
                }));
        if (path != null && !path.isEmpty() && mListener != null) {
            mListener.onSave(path);
        }
    }

    /**
     * PTZ commands in the stream's metadata zoom in steps (PtzProcessor), every 100 ms while the
     * zoom speed is not 0.
     */
    @Override
    public void onMetadataReceived(int connectionId, String metadata) {
        if (mPtzProcessor == null) {
            return;
        }
        mPtzProcessor.onMetadataReceived(metadata);
        // Any running zoom loop is removed first, so a new command never runs two loops at once.
        mHandler.removeCallbacks(mPtzZoom);
        if (mPtzProcessor.zoomOn()) {
            mHandler.post(mPtzZoom);
        }
    }

    private final Runnable mPtzZoom = new Runnable() {
        @Override
        public void run() {
            if (mPtzProcessor != null && mPtzProcessor.zoomOn()) {
                // Each step asks PtzProcessor for the next scale from the current zoom, then
                // reposts; the loop ends when zoomOn turns false or the processor is gone.
                zoom(mPtzProcessor.getNextScaleFactor(getZoom()));
                mHandler.postDelayed(this, PtzProcessor.PTZ_ZOOM_DELAY_MS);
            }
        }
    };

    @Override
    public void onNtpUpdate(Date ntpTime) {
        if (mStreamer != null) {
            mStreamer.setPreciseTime(ntpTime);
        }
    }

    @Override
    public void onNtpError(String message) {
        EventLog.Logd(TAG, "NTP update failed: " + message);
    }

    /*
     * Statistics, battery, notification
     */

    /**
     * Once a second: the figures of the live connections to the screen and the notification.
     */
    private final Runnable mUpdateStatistics = new Runnable() {
        @Override
        public void run() {
            // Reposted first, so the loop goes on after an early return; only onDestroy stops it.
            mHandler.postDelayed(this, 1000);
            if (mStreamer == null) {
                return;
            }
            StreamerStats stats = new StreamerStats();
            stats.fps = mStreamer.getFps();
            // Whole seconds, e.g. 61500 ms live gives 61; 0 while idle.
            stats.duration = mBroadcastOn ? (System.currentTimeMillis() - mBroadcastStartTime) / 1000 : 0;
            stats.isRecording = mIsRecordOn;
            stats.retryPending = mRetryPending;
            stats.recOnlyWarning = mRecOnlyWarning;
            int count = mConnectionId.size();
            stats.connName = new String[count];
            stats.connStatus = new String[count];
            stats.isPacketLossIncreasing = new boolean[count];
            long bandwidth = 0;
            boolean live = false;
            int i = 0;
            for (Map.Entry<Integer, Connection> entry : mConnectionId.entrySet()) {
                int id = entry.getKey();
                Connection connection = entry.getValue();
                ConnectionStatistics statistics = mConnectionStatistics.get(id);
                stats.connName[i] = connection.name;
                stats.connStatus[i] = "";
                // Only connections in RECORD are measured; the others keep an empty status.
                if (mConnectionState.get(id) == Streamer.ConnectionState.RECORD && statistics != null) {
                    statistics.update(mStreamer, id);
                    live = true;
                    // The live connections' bandwidth is summed for the notification line.
                    bandwidth += statistics.getBandwidth();
                    stats.connStatus[i] = getString(R.string.connection_stats,
                            mFormatter.bandwidthToString(statistics.getBandwidth()),
                            mFormatter.trafficToString(statistics.getTraffic()));
                    stats.isPacketLossIncreasing[i] = statistics.isDataLossIncreasing();
                    // The quick settings line gets the latest figures, replacing the connecting
                    // text.
                    mConnectionInfoMessages.put(connection.id,
                            getString(R.string.connection_status, connection.name, stats.connStatus[i]));
                }
                i++;
            }
            // The map itself is handed over, not a copy.
            stats.infoMessages = mConnectionInfoMessages;
            // The notification changes here only while some connection is live; otherwise it waits
            // for notifyState.
            if (live) {
                mNotificationText = getString(R.string.notification_statistics,
                        mFormatter.timeToString(stats.duration), mFormatter.bandwidthToString(bandwidth));
                updateNotification();
            }
            if (mListener != null) {
                mListener.updateStatistics(stats);
            }
        }
    };

    /**
     * The battery's state to the screen; at a critical level the recording and every connection
     * stop.
     */
    private final BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a live broadcast is stopped; the screen gets every battery update either way.
            if (PlatformUtils.isBatteryLevelCritical(intent) && mBroadcastOn) {
                releaseConnections();
                showMessage(getString(R.string.video_power_critical));
                notifyState();
            }
            if (mListener != null) {
                mListener.updateBattery(intent);
            }
        }
    };

    private void showMessage(String message) {
        // Without a screen, the message is dropped.
        if (mListener != null) {
            mListener.onConnectionError(message);
        }
    }

    private void notifyState() {
        // checkIdle runs first, as it may set mNotificationText that updateNotification then
        // shows.
        checkIdle();
        updateNotification();
        if (mListener != null) {
            mListener.updateStreamerState();
        }
    }

    /**
     * With no broadcast, no screen and no settings open, the notification counts the idle timeout
     * down and the service then stops; a broadcast or a screen ends the count.
     */
    private void checkIdle() {
        boolean idle = !mBroadcastOn && mListener == null && !mSetupMode;
        // Long.MAX_VALUE from the settings means no timeout; a deadline already set is not moved
        // by later calls.
        if (idle && mIdleDeadline == 0) {
            long timeout = Settings.idleTimeoutMillis(this);
            if (timeout != Long.MAX_VALUE) {
                mIdleDeadline = SystemClock.elapsedRealtime() + timeout;
                // Run at once so the first countdown line shows now.
                mIdleCountdown.run();
            }
        } else if (!idle && mIdleDeadline != 0) {
            mIdleDeadline = 0;
            mHandler.removeCallbacks(mIdleCountdown);
            // The idle line is put back unless a broadcast set its own.
            if (!mBroadcastOn) {
                mNotificationText = getString(R.string.notification_idle);
            }
        }
    }

    private final Runnable mIdleCountdown = new Runnable() {
        @Override
        public void run() {
            long left = mIdleDeadline - SystemClock.elapsedRealtime();
            if (left > 0) {
                // Seconds are rounded up, e.g. 1500 ms left shows 2, and 1 ms left shows 1.
                mNotificationText = getString(R.string.idle_countdown_notification, (int) ((left + 999) / 1000));
                updateNotification();
                // The next tick comes in a second, or at the deadline if that is sooner.
                mHandler.postDelayed(this, Math.min(left, 1000));
                return;
            }
            mNotificationText = getString(R.string.idle_timeout_notification);
            // stop comes first: it removes the foreground notification, which would take away a
            // timeout line posted before it.
            stop();
            // Told once the service has left the foreground; no longer ongoing, it can be dismissed.
            Notification notification = buildNotification();
            notification.flags &= ~Notification.FLAG_ONGOING_EVENT;
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
        }
    };

    private void startForeground() {
        Notification notification = buildNotification();
        // On Q and later the type is declared: microphone always, camera unless radio mode, read
        // from the settings because the streamer may not be built yet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            int type = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
            if (!AudioSettings.radioMode(this)) {
                type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
            }
            startForeground(NOTIFICATION_ID, notification, type);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    private void updateNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.notify(NOTIFICATION_ID, buildNotification());
    }

    /**
     * The state in a line; a tap opens the screen. Actions: start or stop, pause or resume and
     * mute or unmute while live, exit.
     */
    private Notification buildNotification() {
        Notification.Builder builder;
        // Channels exist on O and later; an existing channel with this id is kept and only its
        // name and description are refreshed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.channel_name),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(getString(R.string.channel_description));
            manager.createNotificationChannel(channel);
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        // NEW_TASK, as the screen is opened from outside an activity.
        Intent screen = new Intent(this, StreamerServiceActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        builder.setSmallIcon(R.drawable.ic_stat_qwe)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(mNotificationText)
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        if (mBroadcastOn) {
            builder.addAction(action(ACTION_STOP, R.string.action_title_stop));
            builder.addAction(action(ACTION_PAUSE, mPaused ? R.string.action_title_resume : R.string.action_title_pause));
            builder.addAction(action(ACTION_MUTE, mIsMuted ? R.string.action_title_unmute : R.string.action_title_mute));
        } else if (isStreamerReady()) {
            builder.addAction(action(ACTION_START, R.string.action_title_start));
        }
        builder.addAction(action(ACTION_EXIT, R.string.action_title_exit));
        return builder.build();
    }

    @SuppressWarnings("deprecation")
    private Notification.Action action(String action, int title) {
        // The action string's hash is the request code, keeping each action's PendingIntent
        // separate.
        PendingIntent intent = PendingIntent.getService(this, action.hashCode(),
                new Intent(this, StreamerService.class).setAction(action), PendingIntent.FLAG_IMMUTABLE);
        // Icon 0: the action has no icon of its own.
        return new Notification.Action(0, getString(title), intent);
    }

    /**
     * Kept so releaseStreamer can stop discovery with the same listener that started it.
     */
    private final NsdManager.DiscoveryListener mDiscoveryListener = new NsdManager.DiscoveryListener() {
        @Override
        public void onStartDiscoveryFailed(String serviceType, int errorCode) {
        }

        @Override
        public void onStopDiscoveryFailed(String serviceType, int errorCode) {
        }

        @Override
        public void onDiscoveryStarted(String serviceType) {
        }

        @Override
        public void onDiscoveryStopped(String serviceType) {
        }

        @Override
        public void onServiceFound(NsdServiceInfo serviceInfo) {
        }

        @Override
        public void onServiceLost(NsdServiceInfo serviceInfo) {
        }
    };
}
