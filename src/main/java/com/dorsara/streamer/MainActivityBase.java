/*
 * Runs a live-streaming screen on top of a Streamer: it starts and stops a broadcast to the
 * configured connections, optionally records to a file, and keeps the on-screen statistics,
 * battery, thermal and Bluetooth audio state current. Streamer callbacks update per-connection
 * maps keyed by the streamer's connection id, and mConnectionId is the set of live connections. A
 * failed connection is released and may be re-created later by a RetryRunnable. maybeStopBroadcast
 * ends the broadcast once there are no live connections, no pending retries and no recording.
 * onResume starts the timers, receivers, talkback player and PTZ handling, and onPause tears all
 * of them down and releases the streamer. A broadcast can begin only after mStreamer is set and
 * both audio and video capture have reported STARTED.
 */
package com.dorsara.streamer;

import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioRecordingConfiguration;
import android.media.AudioRouting;
import android.net.Uri;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dorsara.libcommon.ConnectionStatistics;
import com.dorsara.libcommon.PlatformUtils;
import com.dorsara.libcommon.UriResult;
import com.dorsara.libcommon.sntp.SntpUpdater;
import com.dorsara.libstream.SrtConfig;
import com.dorsara.libstream.Streamer;
import com.dorsara.streamer.conditioner.StreamConditionerBase;
import com.dorsara.streamer.log.EventLog;
import com.dorsara.streamer.settingsutils.AudioSettings;
import com.dorsara.streamer.settingsutils.ConnectivitySettings;
import com.dorsara.streamer.settingsutils.MediaFileSettings;
import com.dorsara.streamer.settingsutils.Settings;
import com.dorsara.streamer.ui.PowerIndication;

import java.net.URISyntaxException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Implements Streamer.Listener so connection, capture, record, snapshot and metadata events arrive
 * here, and SntpUpdater.Listener so each NTP time update is passed to the streamer.
 */
public abstract class MainActivityBase extends ActivityCommons implements Streamer.Listener, SntpUpdater.Listener {
    private final String TAG = MainActivityBase.class.getSimpleName();

    /**
     * Fetched lazily when the first NDI connection is created. While it is non-null, discovery is
     * running with mDiscoveryListener. onPause stops discovery and clears the field, so the next
     * NDI connection starts discovery again.
     */
    private NsdManager mNsdManager;
    /**
     * The same instance goes to discoverServices for _http._tcp and later to stopServiceDiscovery,
     * because NsdManager stops discovery by listener identity.
     */
    final private NsdManager.DiscoveryListener mDiscoveryListener = new NsdManager.DiscoveryListener() {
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
        public void onServiceFound(NsdServiceInfo nsdServiceInfo) {
        }

        @Override
        public void onServiceLost(NsdServiceInfo nsdServiceInfo) {
        }
    };

    /**
     * Re-creates one failed connection after the retry timeout. onConnectionStateChanged posts it
     * with RETRY_TOKEN and increments mRetryPending once for each instance it posts.
     */
    protected class RetryRunnable implements Runnable {
        /**
         * Holds the application's connection settings from the time of failure, because
         * releaseConnection has already removed the streamer id's entry from mConnectionId.
         */
        private final Connection connection;

        public RetryRunnable(Connection connection) {
            this.connection = connection;
        }

        public void run() {

            // releaseConnections clears mBroadcastOn, resets mRetryPending to 0 and removes the
            // queued retries, so none runs in a later broadcast. A retry that fires after the
            // broadcast was stopped does nothing and leaves the counter alone.
            if (mBroadcastOn) {
                // The count drops before maybeStopBroadcast runs. If this was the last pending
                // retry and no connection was re-added, the broadcast ends unless a recording
                // keeps it alive.
                mRetryPending--;

                // If either capture is not STARTED, isStreamerReady shows a toast and this attempt
                // is dropped; no new retry is scheduled from here.
                if (isStreamerReady()) {
                    // On success the new streamer id joins mConnectionId. For an unsupported
                    // scheme, a -1 id or a bad URI, nothing is added.
                    createConnection(connection);
                }

                maybeStopBroadcast();
            }
        }
    }

    /**
     * Created in onResume, bound to the talkback indicator view, and released and cleared in
     * onPause.
     */
    protected AudioStreamPlayer mTalkbackPlayer;
    /**
     * The current zoom factor; the PTZ zoom runnable reads it to compute the next step and then
     * reports it to quick settings.
     */
    protected float mScaleFactor;
    protected ScaleGestureDetector mScaleGestureDetector;
    /**
     * Callbacks and click handlers check it for null before use; releaseStreamer releases it and
     * sets it back to null.
     */
    protected Streamer mStreamer;
    /**
     * While it is active, its time is pushed to the streamer when video capture starts and on each
     * onNtpUpdate; it is cancelled in onPause.
     */
    protected SntpUpdater mNtpUpdater;
    /**
     * Optional. It is told about each connection that is added or removed, started only when a
     * broadcast has at least one connection, stopped in releaseConnections and dropped in onPause.
     */
    protected StreamConditionerBase mConditioner;

    /**
     * Bound to the main looper. Timer tasks post their work here, so statistics, battery and zoom
     * updates run on the main thread instead of a Timer thread.
     */
    protected Handler mHandler;
    /**
     * Set to true by broadcastClick only after createConnections succeeds. It is cleared first
     * thing in releaseConnections.
     */
    protected boolean mBroadcastOn;
    protected boolean mIsMuted;
    /**
     * Counts the RetryRunnables that have been posted but have not run yet. maybeStopBroadcast
     * does not end the broadcast while this is above 0.
     */
    protected int mRetryPending = 0;
    /**
     * Passed to postAtTime so that one removeCallbacksAndMessages call drops every queued retry
     * without touching the other work posted to mHandler.
     */
    private static final Object RETRY_TOKEN = new Object();

    /**
     * True while a file recording belongs to the current broadcast. It keeps the broadcast running
     * in maybeStopBroadcast after every connection has gone.
     */
    private boolean mIsRecordOn;
    /**
     * The time in milliseconds between record splits; 0 means no splitting. It is set when
     * recording starts and reset to 0 by stopRecord.
     */
    private int mRestartRecordInterval;
    /**
     * Wall-clock milliseconds at broadcast start. For example, if the broadcast started 125000 ms
     * ago, the statistics runnable shows 125 seconds.
     */
    private long mBroadcastStartTime;

    /**
     * Fires every second from onResume until onPause cancels it.
     */
    private Timer mUpdateStatisticsTimer;
    /**
     * First fires 500 ms after onResume and then every 60 seconds.
     */
    private Timer mCheckBatteryLevelTimer;
    /**
     * Exists only while PTZ zoom is active. processPtzCommand creates and cancels it, and so does
     * onPause.
     */
    private Timer mPtzZoomTimer;

    /**
     * Holds only live connections. Its size sets how many status rows are shown, and when it is
     * empty maybeStopBroadcast may end the broadcast.
     */
    private final Map<Integer, Connection> mConnectionId = new HashMap<>(); // Streamer connection ID to application connection
    /**
     * The latest state reported for each live id. Statistics are refreshed only for ids in the
     * RECORD state.
     */
    private final Map<Integer, Streamer.ConnectionState> mConnectionState = new HashMap<>();
    /**
     * Created in createConnection before any state callback arrives, so that the CONNECTED state
     * can call init on an existing entry.
     */
    private final Map<Integer, ConnectionStatistics> mConnectionStatistics = new HashMap<>();
    /**
     * Keyed by the application connection id. Insertion order keeps the quick-settings list in the
     * order in which connections were first added. It is cleared when the broadcast stops.
     */
    private final Map<Long, String> mConnectionInfoMessages = new LinkedHashMap<>();

    /**
     * Both capture states start as FAILED, so isStreamerReady refuses to start a broadcast until
     * the streamer reports STARTED.
     */
    protected Streamer.CaptureState mVideoCaptureState = Streamer.CaptureState.FAILED;
    protected Streamer.CaptureState mAudioCaptureState = Streamer.CaptureState.FAILED;

    /**
     * True once registerForBluetooth has registered the SCO receiver. onPause unregisters the
     * receiver only when this is set, and startAudioCapture goes through SCO when it is set.
     */
    private boolean mUseBluetooth;
    /**
     * Set when the user picks a Bluetooth device before SCO is up. The SCO-connected broadcast
     * then applies it as the preferred device instead of starting capture, and clears it.
     */
    private AudioDeviceInfo mNextBluetoothDevice; // next bluetooth sco device on AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED

    /**
     * Kept so stopPowerMonitoring can remove the same listener; used only on API 29 and above.
     */
    private PowerManager.OnThermalStatusChangedListener mThermalStatusListener;
    /**
     * Created in onResume and set to null in onPause, so metadata and zoom ticks that arrive while
     * paused do nothing.
     */
    private PtzProcessor mPtzProcessor;

    // Refreshes the battery indicator when the charger is connected or disconnected
    private final BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            onBatteryStatus();
        }
    };

    /**
     * A single instance, so that stopPowerMonitoring can remove any pending posts of it by
     * identity.
     */
    private final Runnable mCheckBatteryLevel = this::onBatteryStatus;

    /**
     * Reads the battery status intent and does nothing when none is returned. A critical level
     * stops recording even when no broadcast is on.
     */
    private void onBatteryStatus() {
        Intent batteryStatus = PlatformUtils.getBatteryStatus(this);

        if (batteryStatus != null) {
            // The recording and every connection stop: maybeStopBroadcast would leave live
            // connections streaming.
            if (PlatformUtils.isBatteryLevelCritical(batteryStatus)) {
                stopRecord();
                if (mBroadcastOn) {
                    releaseConnections();
                    showToast(R.string.video_power_critical);
                }
            }
            // The indicator is updated on every check, including the one that found the level
            // critical.
            PowerIndication.updateBattery(batteryStatus, binding.batteryView);
        }
    }

    /**
     * Set by the first Back press and cleared by a post 2 seconds later.
     */
    boolean doubleBackToExitPressedOnce= false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must exist before onResume, because the timers and the retry logic post to it.
        mHandler = new Handler(Looper.getMainLooper());
        mFormatter = new Formatter(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Sets the meter's channel count from the audio settings before any audio buffers reach
        // it.
        binding.audioLevelMeter.setChannels(AudioSettings.channelCount(this));
        binding.audioLevelMeter.setVisibility(Settings.showAudioMeter(this) ? View.VISIBLE : View.INVISIBLE);

        binding.previewAfl.setAspectRatio(-1);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A new Timer is made on each resume, because a cancelled java.util.Timer cannot schedule
        // again. The first tick comes after 1 second.
        mUpdateStatisticsTimer = new Timer();
        mUpdateStatisticsTimer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        // The TimerTask runs on the timer's thread, so the update is posted to the
                        // main-looper handler.
                        mHandler.post(mUpdateStatistics);
                    }
                }, 1000, 1000);

        startPowerMonitoring();

        // Registers the SCO receiver here only when the settings choose Bluetooth;
        // setPreferredAudioDevice can register it later.
        if (AudioSettings.useBluetooth(this)) {
            registerForBluetooth();
        }

        mVolumeKeysAction = Settings.volumeKeysAction(this);
        mTalkbackPlayer = AudioStreamPlayer.newInstance(
                findViewById(R.id.talkback_indicator)
        );

        binding.audioLevelMeter.startAnimating();
        // A fresh processor on each resume, so zoom state from before the pause is not kept.
        mPtzProcessor = new PtzProcessor();
    }

    /**
     * Marks Bluetooth as in use and listens for both SCO audio state updates and headset
     * connection changes; mBluetoothScoStateReceiver handles both.
     */
    private void registerForBluetooth() {
        mUseBluetooth = true;

        IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        intentFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);

        registerReceiver(mBluetoothScoStateReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cleared before the zoom timer is cancelled, so a zoom tick that is already posted finds
        // no processor and does nothing.
        mPtzProcessor = null;
        if (mPtzZoomTimer != null) {
            mPtzZoomTimer.cancel();
            mPtzZoomTimer = null;
        }

        binding.audioLevelMeter.pauseAnimating();
        releaseQuickSettings();
        stopRespondingToTouchEvents();

        // Zoom and statistics ticks that are already queued may still run; mUpdateStatistics
        // returns early once releaseStreamer has cleared mStreamer.
        if (mUpdateStatisticsTimer != null) {
            mUpdateStatisticsTimer.cancel();
            mUpdateStatisticsTimer = null;
        }

        stopPowerMonitoring();

        // Runs before mConditioner is cleared, because releaseConnections calls mConditioner.stop.
        releaseStreamer();
        mConditioner = null;

        if (mUseBluetooth) {
            // Restores normal audio mode, stops SCO and unregisters the receiver; any exception is
            // swallowed so the rest of onPause still runs.
            try {
                final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                if (audioManager != null) {
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                    audioManager.stopBluetoothSco();
                }
                unregisterReceiver(mBluetoothScoStateReceiver);
            } catch (Exception e) {}
        }

        // Reset so the next onResume decides again from the settings whether to use Bluetooth.
        mUseBluetooth = false;
        mNextBluetoothDevice = null;

        dismissDialog();
        dismissToast();

        if (mTalkbackPlayer != null) {
            mTalkbackPlayer.release();
            mTalkbackPlayer = null;
        }

        if (mNtpUpdater != null) {
            mNtpUpdater.cancel();
        }

        // Discovery is stopped with the same listener, and the field is cleared so the next NDI
        // connection starts discovery again.
        if (mNsdManager != null) {
            mNsdManager.stopServiceDiscovery(mDiscoveryListener);
            mNsdManager = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Ends any broadcast, then stops recording and both captures before releasing the streamer.
     * When mStreamer is already null, calls do nothing.
     */
    protected void releaseStreamer() {
        if (mStreamer == null) {
            return;
        }

        releaseConnections();
        mStreamer.stopRecord();
        mStreamer.stopAudioCapture();
        mStreamer.stopVideoCapture();
        mStreamer.release();

        mStreamer = null;
    }

    /**
     * Returns true only when a streamer exists and both captures are STARTED. Otherwise it logs
     * both states and shows the no-Bluetooth toast if Bluetooth audio is missing, or a please-wait
     * toast for any other case; no toast is shown when mStreamer is null.
     */
    protected boolean isStreamerReady() {
        if (mStreamer == null) {
            return false;
        }

        boolean allCapturesStarted = (isAudioCaptureStarted() && isVideoCaptureStarted());

        if (!allCapturesStarted) {
            EventLog.Logd(TAG, "AudioCaptureState=" + mAudioCaptureState);
            EventLog.Logd(TAG, "VideoCaptureState=" + mVideoCaptureState);

            if (mUseBluetooth && !isAudioCaptureStarted()) {
                showToast(getString(R.string.no_bluetooth));
            }
            else {
                showToast(getString(R.string.please_wait));
            }
            return false;
        }

        return true;
    }

    protected boolean isAudioCaptureStarted() {
        return mAudioCaptureState == Streamer.CaptureState.STARTED;
    }

    protected boolean isVideoCaptureStarted() {
        return mVideoCaptureState == Streamer.CaptureState.STARTED;
    }

    /**
     * Creates every configured connection and starts recording if it is enabled. It returns true
     * when at least one connection was created or recording started; broadcastClick then marks the
     * broadcast as on.
     */
    protected boolean createConnections() {
        if (!isStreamerReady()) {
            return false;
        }

        List<Connection> connections = ConnectivitySettings.connections(this);

        // With recording enabled, an empty list or no network is accepted, because the file alone
        // can carry the broadcast.
        if (!MediaFileSettings.record(this)) { // missing connections are allowed when recording
            if (connections.isEmpty()) {
                showToast(getString(R.string.no_uri));
                return false;
            }

            if (!ConnectivitySettings.isConnected(this)) {
                showToast(R.string.not_connected);
                return false;
            }
        }

        for (Connection conn : connections) {
            // display all connections as CONNECTING, until first statistics update arrives
            mConnectionInfoMessages.put(conn.id, getString(R.string.connection_status, conn.name, getString(R.string.connecting)));
            createConnection(conn);
        }

        // Each requested connection may have been skipped, for example by an unsupported scheme,
        // so success is judged by what actually registered.
        mIsRecordOn = startRecord();
        if (mConnectionId.isEmpty() && !mIsRecordOn) {
            return false;
        }

        mBroadcastStartTime = System.currentTimeMillis();
        displayStatistics(true);

        // The conditioner is started only when something is streaming. A record-only broadcast
        // shows the initial warning instead.
        if (!mConnectionId.isEmpty()) {
            if (mConditioner != null) {
                mConditioner.start(mStreamer);
            }
        }
        else {
            binding.recOnlyWarning.setText(R.string.recording_to_file_initial);
            binding.recOnlyWarning.setVisibility(View.VISIBLE);
        }
        return true;
    }



    /**
     * Chooses the config type by URI scheme: SRT, RIST, NDI, or the generic config for any other
     * supported scheme. The connection is registered only when the streamer returns an id other
     * than -1; no retry is scheduled for a skipped connection.
     */
    protected void createConnection(Connection conn) {
        String scheme = Uri.parse(conn.url).getScheme();

        if (!UriResult.isSupported(scheme)) {
            return;
        }

        int id;
        try {
            if (UriResult.isSrt(scheme)) {
                SrtConfig config = ConnectionHelper.toSrtConfig(conn, this);

                // A maxbw value judged too low is replaced with 0 before the connection is
                // created, and the user is warned.
                if (ConnectionHelper.isMaxbwLow(config)) {
                    config.maxbw = 0;
                    showToast(R.string.low_maxbw_warning);
                }

                id = mStreamer.createConnection(config);
            }
            else if (UriResult.isRist(scheme)) {
                id = mStreamer.createConnection(ConnectionHelper.toRistConfig(conn));
            }
            else if (UriResult.isNdi(scheme)) {
                // Discovery starts only once, on the first NDI connection. If the service is
                // unavailable, the id becomes -1 and the connection is skipped.
                if (mNsdManager == null) {
                    mNsdManager = (NsdManager)getSystemService(Context.NSD_SERVICE);
                    if (mNsdManager != null) {
                        mNsdManager.discoverServices("_http._tcp", NsdManager.PROTOCOL_DNS_SD, mDiscoveryListener);
                    }
                }
                if (mNsdManager != null) {
                    id = mStreamer.createConnection(ConnectionHelper.toNdiConfig(conn, this));
                } else {
                    id = -1;
                }
            }
            else {
                // HEVC over RTMP only triggers a warning; the connection is still created.
                if  (UriResult.isRtmp(scheme) && "video/hevc".equals(mStreamer.getVideoCodecType())) {
                    showToast(getString(R.string.hevc_over_rtmp_warning, conn.name));
                }
                id = mStreamer.createConnection(ConnectionHelper.toConnectionConfig(conn, this));
            }

            if (id == -1) {
                return;
            }
        } catch (URISyntaxException e) {
            return;
        }

        // The statistics entry is created together with the id, so later state callbacks and
        // statistics ticks find both.
        mConnectionId.put(id, conn);
        mConnectionStatistics.put(id, new ConnectionStatistics());

        if (mConditioner != null) {
            mConditioner.addConnection(id);
        }
    }

    /**
     * Ends the broadcast: it releases every connection, cancels retries and recording, stops the
     * conditioner, unmutes, and resets the button and statistics rows.
     */
    protected void releaseConnections() {
        mBroadcastOn = false;

        // The ids are copied into an array first, because releaseConnection removes entries from
        // mConnectionId while the loop runs; iterating over the key set itself would throw
        // ConcurrentModificationException.
        int connectionCount = mConnectionId.size();
        Integer[] connectionIdList = new Integer[connectionCount];
        mConnectionId.keySet().toArray(connectionIdList);

        for (int i = 0; i < connectionCount; i++) {
            releaseConnection(connectionIdList[i]);
        }

        mRetryPending = 0;
        mHandler.removeCallbacksAndMessages(RETRY_TOKEN);

        // Restores the start button and re-enables settings, which broadcastClick disabled.
        binding.btnCapture.setBackgroundResource(R.drawable.btn_start);
        enableButton(binding.btnSettings, true);

        stopRecord();
        if (mConditioner != null) {
            mConditioner.stop();
        }
        // mute(false) changes nothing unless audio capture is STARTED.
        mute(false);
        displayStatistics(false);

        // An empty map is pushed to quick settings so that it stops listing the old connections.
        mConnectionInfoMessages.clear();
        if (mQuickSettings != null) {
            mQuickSettings.setConnectionInfoMessage(mConnectionInfoMessages);
        }
    }

    /**
     * Removes the id from all three maps before the streamer releases it, so a late callback for
     * this id is ignored. With no streamer or an id of -1 only the rows are refreshed.
     */
    protected void releaseConnection(int id) {
        if (mStreamer != null && id != -1) {
            mConnectionId.remove(id);
            mConnectionState.remove(id);
            mConnectionStatistics.remove(id);

            mStreamer.releaseConnection(id);

            if (mConditioner != null) {
                mConditioner.removeConnection(id);
            }
        }
        updateConnectionInfo();
    }

    /**
     * Shows the first N rows, where N is the number of live connections, and hides and resets the
     * rest. The loop is bounded by the shorter row list. For example, 2 connections and 3 rows
     * leave rows 0 and 1 visible, and row 2 is hidden with the connecting text.
     */
    protected void updateConnectionInfo() {
        int connections = mConnectionId.size();

        int idx = 0;
        while (idx < mConnectionName.size() && idx < mConnectionStatus.size()) {
            if (idx < connections) {
                mConnectionName.get(idx).setVisibility(View.VISIBLE);
                mConnectionStatus.get(idx).setVisibility(View.VISIBLE);
            } else {
                mConnectionName.get(idx).setVisibility(View.INVISIBLE);
                mConnectionName.get(idx).setText("");
                mConnectionStatus.get(idx).setVisibility(View.INVISIBLE);
                mConnectionStatus.get(idx).setText(getString(R.string.connecting));
            }
            idx++;
        }
    }

    /**
     * When shown, it resets one row per live connection to the connecting text and zeroes the
     * timer. When hidden, it blanks all three rows.
     */
    protected void displayStatistics(boolean show) {
        binding.broadcastTime.setText(show ? "00:00:00" : "");
        binding.broadcastTime.setVisibility(show ? View.VISIBLE : View.INVISIBLE);

        // values for 3 Connections are fixed and exists in the layout all the time
        int connections = show ? mConnectionId.size() : 3;

        // A count larger than either row list falls back to 3; for example, 5 connections with 3
        // rows resets only 3 rows.
        if (connections > mConnectionName.size() || connections > mConnectionStatus.size()) {
            connections = 3;
        }

        for (int idx = 0; idx < connections; idx++) {
            TextView connectionName = mConnectionName.get(idx);
            connectionName.setTextColor(Color.WHITE);
            connectionName.setText("");
            connectionName.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }

        for (int idx = 0; idx < connections; idx++) {
            TextView connectionStatus = mConnectionStatus.get(idx);
            connectionStatus.setTextColor(Color.WHITE);
            connectionStatus.setText(show ? getString(R.string.connecting) : "");
            connectionStatus.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    protected void broadcastClick() {
        if (mStreamer == null) {
            return;
        }

        if (!mBroadcastOn) {
            if (createConnections()) {
                mBroadcastOn = true;
                enableButton(binding.btnSettings, false);
                binding.btnCapture.setBackgroundResource(R.drawable.btn_stop);
            }
        } else {
            releaseConnections();
        }
    }

    @Override
    public void flashClick() {
        if (mStreamer != null && mVideoCaptureState == Streamer.CaptureState.STARTED) {
            mStreamer.toggleTorch();
        }
    }

    @Override
    protected void muteClick() {
        mute(!mIsMuted);
    }

    /**
     * The request is ignored unless audio capture is STARTED, so mIsMuted and the mute button only
     * change when the streamer's silence changes too.
     */
    protected void mute(boolean value) {
        if (mStreamer == null) {
            return;
        }

        if (isAudioCaptureStarted()) {
            mIsMuted = value;
            mStreamer.setSilence(mIsMuted);
            updateMuteButton(mIsMuted);
        }
    }

    @Override
    public void onConnectionStateChanged(int connectionId, Streamer.ConnectionState state, Streamer.Status status, JSONObject statusMessage) {
        EventLog.Logd(TAG, "onConnectionStateChanged, connectionId=" + connectionId + ", state=" + state+", status=" + status);

        if (mStreamer == null) {
            return;
        }

        if (!mConnectionId.containsKey(connectionId)) {
            return;
        }

        mConnectionState.put(connectionId, state);

        switch (state) {
            case INITIALIZED:
            case SETUP: // not handled
            case RECORD: // not handled
                break;

            case CONNECTED: {
                ConnectionStatistics connectionStatistics = mConnectionStatistics.get(connectionId);
                if (connectionStatistics != null)
                    connectionStatistics.init();
                break;
            }

            case KEY_FRAME_REQUIRED:
                mStreamer.requestSyncFrame();
                break;

            default:
                // Read before releaseConnection removes the id's entry from mConnectionId.
                Connection connection = mConnectionId.get(connectionId);
                releaseConnection(connectionId);

                int timeout = ConnectivitySettings.retryTimeoutMs(this);
                // No retry after an authentication failure or when the timeout is 0 or less. For
                // example, a 3000 ms timeout posts the retry for the current uptime plus 3000.
                if (status != Streamer.Status.AUTH_FAIL && timeout > 0) {
                    RetryRunnable retry = new RetryRunnable(connection);
                    mHandler.postAtTime(retry, RETRY_TOKEN, SystemClock.uptimeMillis() + timeout);
                    mRetryPending++;
                }

                String message = Formatter.getMessage(this, connection, status, statusMessage, timeout);
                mConnectionInfoMessages.put(connection.id, message);
                showToast(message);
                // Ends the broadcast if this was the last connection and no retry or recording
                // remains.
                maybeStopBroadcast();
                break;
        }
    }

    @Override
    public void onMetadataReceived(int connectionId, String metadata) {
        processPtzCommand(metadata);
    }

    @Override
    public void onVideoCaptureStateChanged(Streamer.CaptureState state) {
        EventLog.Logd(TAG, "onVideoCaptureStateChanged, state=" + state);

        // Stored before the switch, so isStreamerReady and flashClick see the new state.
        mVideoCaptureState = state;

        switch (state) {
            case STARTED:
            case STOPPED:
                break;

            default:
                stopRespondingToTouchEvents();

                if (mStreamer != null) {
                    stopRecord();
                    mStreamer.stopVideoCapture();
                }

                showToast(getString(state == Streamer.CaptureState.ENCODER_FAIL ?
                        R.string.video_status_encoder_fail : R.string.video_status_fail)
                );
                break;
        }
    }

    @Override
    public void onAudioCaptureStateChanged(Streamer.CaptureState state) {
        EventLog.Logd(TAG, "onAudioCaptureStateChanged, state=" + state);

        mAudioCaptureState = state;

        switch (state) {
            case STARTED:
            case STOPPED:
                break;

            default:
                if (mStreamer != null) {
                    stopRecord();
                    mStreamer.stopAudioCapture();
                }

                showToast(getString(state == Streamer.CaptureState.ENCODER_FAIL ?
                        R.string.audio_status_encoder_fail : R.string.audio_status_fail)
                );
                break;
        }
    }

    @Override
    public void onRecordStateChanged(Streamer.RecordState state, Uri uri, Streamer.SaveMethod saveMethod) {
        EventLog.Logd(TAG, "onRecordStateChanged, state=" + state);

        // The recording indicator is visible only in the STARTED state.
        binding.recIndicator.setVisibility(state == Streamer.RecordState.STARTED ?
                View.VISIBLE : View.INVISIBLE
        );

        switch (state) {
            case STARTED:
                // Each STARTED report schedules one split after the interval, and nothing is
                // scheduled when the interval is 0.
                if (mRestartRecordInterval > 0) {
                    mHandler.postDelayed(mSplitRecord, mRestartRecordInterval);
                }
                break;
            case STOPPED:
                onSaveFinished(uri, saveMethod);
                break;
            case FAILED:
                showToast(getString(R.string.err_record_failed));
                // Cleared before maybeStopBroadcast, so a broadcast with no connections ends here.
                mIsRecordOn = false;
                maybeStopBroadcast();
                break;
        }
    }

    @Override
    public void onSnapshotStateChanged(Streamer.RecordState state, Uri uri, Streamer.SaveMethod saveMethod) {
        if (state == Streamer.RecordState.STOPPED) {
            onSaveFinished(uri, saveMethod);
        }
    }

    private void onSaveFinished(Uri uri, Streamer.SaveMethod saveMethod) {
        // postShowToast is passed as the callback. The saved-to toast is shown here only when a
        // non-empty path is returned.
        String mediaFilePath = MediaFileSettings.onSaveFinished(this, uri, saveMethod, this::postShowToast);

        if (mediaFilePath != null && !mediaFilePath.isEmpty()) {
            showToast(getString(R.string.saved_to, mediaFilePath));
        }
    }

    private void postShowToast(String mediaFilePath, Uri mediaFileUri) {

        // Posting to the main looper lets the callback be invoked from any thread; the toast
        // appears only when a URI was given.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mediaFileUri != null) {
                showToast(getString(R.string.saved_to, mediaFilePath));
            }
        });
    }

    @Override
    public Handler getHandler() {
        return mHandler;
    }

    @Override
    public void onBackPressed() {

        // The first press shows the toast, and a second press within 2000 ms performs the normal
        // back action; the delayed post resets the flag after that.
        if (doubleBackToExitPressedOnce || isFinishing()) {
            super.onBackPressed();
            return;
        }
        this.doubleBackToExitPressedOnce = true;

        Toast.makeText(this, R.string.press_again_to_quit, Toast.LENGTH_SHORT).show();

        new Handler(Looper.getMainLooper()).postDelayed(() -> doubleBackToExitPressedOnce=false, 2000);
    }

    /*
    wakeup bluetooth & enable audio capture
     */
    protected void startAudioCapture() {
        // With Bluetooth, only SCO is started here, and mBluetoothScoStateReceiver starts capture
        // once SCO connects. Otherwise capture starts at once, and the audio callback is attached
        // only when the meter is shown.
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        if (mStreamer != null && audioManager != null) {
            if (mUseBluetooth) {
                try {
                    audioManager.startBluetoothSco(); // onReceive -> AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED
                } catch (Exception e) {}
            }
            else {
                if (Settings.showAudioMeter(this)) {
                    mStreamer.startAudioCapture(mAudioCallback, mAudioRecordingStateListener);
                }
                else {
                    mStreamer.startAudioCapture(null, mAudioRecordingStateListener);
                }
            }
        }
    }

    /**
     * After video capture starts, the NTP time is pushed if the updater is active.
     */
    protected void startVideoCapture() {
        if (mStreamer == null) {
            return;
        }

        mStreamer.startVideoCapture();

        if (mNtpUpdater != null && mNtpUpdater.isActive()) {
            mStreamer.setPreciseTime(mNtpUpdater.getTime());
        }
    }

    private boolean startRecord() {
        // Stopping first clears any earlier split post and interval. The interval is read only
        // when the new recording starts.
        stopRecord();

        boolean recordStarted = MediaFileSettings.startRecord(this, mStreamer);

        if (recordStarted) {
            mRestartRecordInterval = MediaFileSettings.recordingIntervalMillis(this);
        }
        return recordStarted;
    }

    private void stopRecord() {
        // Clears the flag, the pending split and the interval, and hides both recording
        // indicators, whether or not a streamer exists.
        mIsRecordOn = false;
        mHandler.removeCallbacks(mSplitRecord);
        mRestartRecordInterval = 0;

        binding.recIndicator.setVisibility(View.INVISIBLE);
        binding.recOnlyWarning.setVisibility(View.INVISIBLE);

        if (mStreamer != null) {
            mStreamer.stopRecord();
        }
    }

    /**
     * Acts only when no connection is live and no retry is pending. If recording is on, the
     * record-only warning is shown; otherwise the broadcast ends.
     */
    private void maybeStopBroadcast() {

        if (mConnectionId.isEmpty() && mRetryPending == 0) {
            if (mIsRecordOn) {
                binding.recOnlyWarning.setText(R.string.recording_to_file);
                binding.recOnlyWarning.setVisibility(View.VISIBLE);
            }
            else {
                releaseConnections();
            }
        }
    }

    private final Runnable mSplitRecord = () -> {
        if (mStreamer != null) {
            // When splitting fails, recording stops and the broadcast ends if nothing else keeps
            // it alive.
            if(!MediaFileSettings.splitRecord(this, mStreamer)) {
                stopRecord();

                maybeStopBroadcast();
            }
        }
    };

    /*
     * Feeds captured audio buffers to the audio level meter
     */
    protected Streamer.AudioCallback mAudioCallback = new Streamer.AudioCallback() {
        @Override
        public void onAudioDelivered(int audioFormat, byte[] audioBuffer, int offset, int length, int channelCount, int sampleRate) {
            // The meter reads the buffer from offset for length bytes; its channel count is
            // set in onStart.
            binding.audioLevelMeter.putBuffer(audioBuffer, offset, length);
        }
    };

    /**
     * Returns the main-looper handler to the streamer and updates quick settings with the
     * recording configuration; the active microphones are added on API 29 and above.
     */
    protected Streamer.AudioRecordingStateListener mAudioRecordingStateListener = new Streamer.AudioRecordingStateListener() {
        @Override
        public Handler getHandler() {
            return MainActivityBase.this.mHandler;
        }

        @Override
        public void onAudioRecordingConfigurationChanged(AudioRecordingConfiguration configuration) {
            Log.d(TAG, "onAudioRecordingConfigurationChanged");
            if (mQuickSettings != null && mStreamer != null) {
                mQuickSettings.onAudioRecordingConfigurationChanged(configuration);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    mQuickSettings.setActiveMicrophonesInfo(mStreamer.getActiveMicrophones());
                }
            }
         }

        @Override
        public void onRoutingChanged(AudioRouting audioRouting) {
            Log.d(TAG, "onRoutingChanged");
        }
    };

    /**
     * Runs every second: it shows fps and elapsed time, refreshes statistics for connections in
     * the RECORD state, then fills one row per connection and copies each status into the
     * quick-settings map.
     */
    protected final Runnable mUpdateStatistics = new Runnable() {

        @Override
        public void run() {
            if (mStreamer == null) {
                return;
            }

            binding.fps.setText(mFormatter.fpsToString(mStreamer.getFps()));

            // Elapsed whole seconds; for example, 3725000 ms gives 3725, which timeToString
            // formats.
            long duration = (System.currentTimeMillis()-mBroadcastStartTime)/1000;
            binding.broadcastTime.setText(mFormatter.timeToString(duration));

            if(mConnectionId.keySet().isEmpty()) {
                return;
            }

            for (int id : mConnectionId.keySet()) {
                Streamer.ConnectionState state = mConnectionState.get(id);
                if (state != null && state == Streamer.ConnectionState.RECORD) {
                    ConnectionStatistics connectionStatistics = mConnectionStatistics.get(id);
                    if (connectionStatistics != null)
                        connectionStatistics.update(mStreamer, id);
                }
            }

            updateConnectionInfo();

            int index = 0;
            // Rows follow the HashMap's iteration order, and connections beyond the number of rows
            // get no row.
            for (int id: mConnectionId.keySet()) {
                if (index >= mConnectionName.size() || index >= mConnectionStatus.size()) {
                    break;
                }

                Connection connection = mConnectionId.get(id);

                TextView connectionName = mConnectionName.get(index);

                connectionName.setText(connection.name);
                ConnectionStatistics connectionStatistics = mConnectionStatistics.get(id);

                if (connectionStatistics != null) {

                    // Status text turns yellow while data loss is increasing.
                    int textColor = connectionStatistics.isDataLossIncreasing() ? Color.YELLOW : Color.WHITE;

                    String strBandwidth = getString(R.string.connection_stats,
                            mFormatter.bandwidthToString(connectionStatistics.getBandwidth()),
                            mFormatter.trafficToString(connectionStatistics.getTraffic())
                    );

                    TextView connectionStatus = mConnectionStatus.get(index);

                    connectionStatus.setTextColor(textColor);
                    connectionStatus.setText(strBandwidth);

                    mConnectionInfoMessages.put(
                            connection.id,
                            getString(R.string.connection_status, connection.name, strBandwidth)
                    );
                    if (mQuickSettings != null) {
                        mQuickSettings.setConnectionInfoMessage(mConnectionInfoMessages);
                    }
                }
                index++;
            }
        }
    };

    @Override
    protected void setGain(float gain) {
        if (mStreamer != null) {
            mStreamer.setGain(gain);
        }
    }

    @Override
    protected void setPreferredAudioDevice(AudioDeviceInfo info) {
        if (mStreamer != null && isAudioCaptureStarted()) {
            if ((info.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                    info.getType() == AudioDeviceInfo.TYPE_BLE_HEADSET ||
                    info.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) && !mUseBluetooth) {

                AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                if (audioManager == null) {
                    return;
                }

                registerForBluetooth();

                try {
                    mNextBluetoothDevice = info;
                    audioManager.startBluetoothSco(); // onReceive -> AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED
                } catch (Exception e) {}
            }
            else {
                mStreamer.setPreferredDevice(info);
            }
        }
    }

    /**
     * When SCO connects, it either starts audio capture in communication mode or applies the
     * remembered device, depending on whether one is pending. When a headset connects, it calls
     * startAudioCapture.
     */
    protected BroadcastReceiver mBluetoothScoStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action)) {

                // -1 is the default when the extra is missing, and it matches no SCO state.
                int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);

                if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {

                    AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

                    if (mStreamer != null && audioManager != null) {
                        showToast(getString(R.string.bluetooth_connected));
 
                        if (mNextBluetoothDevice == null) {
                            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

                            if (Settings.showAudioMeter(MainActivityBase.this)) {
                                mStreamer.startAudioCapture(mAudioCallback, mAudioRecordingStateListener);
                            }
                            else {
                                mStreamer.startAudioCapture(null, mAudioRecordingStateListener);
                            }
                        }
                        else {
                            mStreamer.setPreferredDevice(mNextBluetoothDevice);
                            mNextBluetoothDevice = null;
                        }
                    }
                }
            }
            else {

                // Only two actions are registered, so this branch handles headset connection
                // changes.
                int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1);

                if (state == BluetoothHeadset.STATE_CONNECTED) {
                    startAudioCapture();
                }
            }
        }
    };

    @Override
    void setAudioEffect(UUID uuid, boolean bEnabled) {
        if (mStreamer != null) {
            mStreamer.setAudioEffect(uuid, bEnabled);
        }
    }

    /**
     * Checks the battery once after 500 ms and then every 60 seconds, and on each charger change.
     * On API 29 and above it also updates the thermometer view.
     */
    private void startPowerMonitoring() {
        mCheckBatteryLevelTimer = new Timer();
        mCheckBatteryLevelTimer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        mHandler.post(mCheckBatteryLevel);
                    }
                }, 500, 60000);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        intentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);

        registerReceiver(mBatteryReceiver, intentFilter);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mThermalStatusListener = status -> PowerIndication.updateThermalStatus(status, binding.thermometer);
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                powerManager.addThermalStatusListener(mThermalStatusListener);
            }
        }
    }

    /**
     * Removes any battery check that is already posted, so none runs after the timer is cancelled.
     */
    private void stopPowerMonitoring() {
        if (mCheckBatteryLevelTimer != null) {
            mCheckBatteryLevelTimer.cancel();
            mCheckBatteryLevelTimer = null;
        }
        mHandler.removeCallbacks(mCheckBatteryLevel);

        unregisterReceiver(mBatteryReceiver);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (powerManager != null && mThermalStatusListener != null) {
                powerManager.removeThermalStatusListener(mThermalStatusListener);
                mThermalStatusListener = null;
            }
        }
    }

    @Override
    public void onNtpUpdate(Date date) {
        if (mStreamer != null) {
            mStreamer.setPreciseTime(date);
        }
    }

    /**
     * Passes the metadata to the processor. When zoom is off, the zoom timer is cancelled; when
     * zoom is on, the timer is started once with no delay and repeats every PTZ_ZOOM_DELAY_MS.
     * More metadata during zoom does not restart it.
     */
    public void processPtzCommand(String metadata) {
        if (mPtzProcessor == null) {
            return;
        }

        mPtzProcessor.onMetadataReceived(metadata);

        if (!mPtzProcessor.zoomOn()) {
            if (mPtzZoomTimer != null) {
                mPtzZoomTimer.cancel();
                mPtzZoomTimer = null;
            }
            return;
        }

        if (mPtzZoomTimer == null) {
            mPtzZoomTimer = new Timer();
            mPtzZoomTimer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        mHandler.post(mPtzZoomRunnable);
                    }
                }, 0, PtzProcessor.PTZ_ZOOM_DELAY_MS);
        }
    }

    /**
     * Computes the next factor from the current mScaleFactor and passes it to zoom, then reports
     * mScaleFactor to quick settings.
     */
    private final Runnable mPtzZoomRunnable = () -> {
        if (mPtzProcessor != null) {
            zoom(mPtzProcessor.getNextScaleFactor(mScaleFactor));
            if (mQuickSettings != null) {
                mQuickSettings.updateZoom(mScaleFactor);
            }
        }
    };

    /**
     * Called from onPause and when video capture fails. It does nothing here, so a subclass can
     * override it.
     */
    protected void stopRespondingToTouchEvents() {
    }

}
