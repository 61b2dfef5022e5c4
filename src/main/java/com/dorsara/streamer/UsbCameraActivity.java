/*
 * Streams video from a USB camera. A UVC handler sends camera frames into an off-screen
 * SurfaceTexture, and OpenGL ES draws each frame twice: once to the on-screen TextureView and once
 * to the streamer's encoder surface. When the TextureView's texture becomes available, the
 * streamer is built first and only then wrapped by the EGL setup; onStop tears both down, and
 * onStart rebuilds them if the texture survived. The broadcast button opens one connection per
 * configured URL, starts local recording and fills up to three status rows, which a one-second
 * timer refreshes on the main thread. Dropped connections are retried every three seconds unless
 * authentication failed, and the broadcast ends when no connection and no queued retry remain.
 */
package com.dorsara.streamer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbDevice;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.preference.PreferenceManager;

import com.serenegiant.common.BaseActivity;
import com.serenegiant.usb.CameraDialog;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usbcameracommon.UVCCameraHandler;
import com.dorsara.libcommon.AspectFrameLayout;
import com.dorsara.libcommon.ConnectionStatistics;
import com.dorsara.libstream.Streamer;
import com.dorsara.libstream.StreamerSurface;
import com.dorsara.libstream.StreamerSurfaceBuilder;
import com.dorsara.libstream.VideoConfig;
import com.dorsara.libstream.gles.EglCore;
import com.dorsara.libstream.gles.FullFrameRect;
import com.dorsara.libstream.gles.Texture2dProgram;
import com.dorsara.libstream.gles.WindowSurface;
import com.dorsara.streamer.conditioner.StreamConditionerBase;
import com.dorsara.streamer.preference.SettingsActivity;
import com.dorsara.streamer.settingsutils.AudioSettings;
import com.dorsara.streamer.settingsutils.ConnectivitySettings;
import com.dorsara.streamer.settingsutils.MediaFileSettings;
import com.dorsara.streamer.settingsutils.VideoEncoderSettings;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Acts as the CameraDialog parent: the dialog gets the USB monitor through getUSBMonitor and
 * reports a cancelled choice through onDialogResult.
 */
public class UsbCameraActivity extends BaseActivity implements CameraDialog.CameraDialogParent {
    private static final String TAG = "UsbCameraActivity";
    /**
     * Delay before a failed or dropped connection is tried again; it is added to
     * SystemClock.uptimeMillis() for postAtTime.
     */
    protected static final int RETRY_TIMEOUT = 3000; // milliseconds
    /**
     * Token attached to every posted retry, so releaseConnections can cancel all pending retries
     * with one removeCallbacksAndMessages call.
     */
    private static final Object RETRY_TOKEN = new Object();
    /**
     * preview resolution(width)
     */
    private static int mPreviewWidth = 640;
    /**
     * preview resolution(height)
     */
    private static int mPreviewHeight = 480;

    /**
     * preview Surface
     */
    private Surface mCameraSurface;
    /**
     * Surface over the TextureView's texture, wrapped by mScreenOutputSurface so GL can draw the
     * preview on screen.
     */
    private Surface mScreenSurface;
    /**
     * Receives camera frames through mCameraSurface and exposes them as the external texture
     * mTexId; its frame listener drives drawFrame.
     */
    private SurfaceTexture mCameraTexture;
    /**
     * Set when the TextureView's texture becomes available and cleared when it is destroyed;
     * onStart uses it to decide whether the streamer can be rebuilt without a new availability
     * callback.
     */
    private SurfaceTexture mScreenTexture;

    /**
     * True while a broadcast runs. broadcastClick sets it after createConnections succeeds,
     * releaseConnections clears it, and RetryRunnable checks it before reconnecting.
     */
    protected boolean mBroadcastOn;
    // for open&start / stop&close camera preview
    private ToggleButton mCameraButton;

    private ImageButton mSettingsButton;
    private Button mCaptureButton;
    private ImageButton mMuteButton;
    /**
     * Current silence state; mute changes it only while audio capture is started.
     */
    private boolean mIsMuted;
    private AspectFrameLayout mPreviewFrame;
    private TextureView mTextureView;
    private LinearLayout mRecIndicator;
    /**
     * Wall-clock start of the broadcast in milliseconds, used for the elapsed time shown each
     * second.
     */
    private long mBroadcastStartTime;
    private TextView mFpsView;
    private TextView mBroadcastTime;
    /**
     * Count of RetryRunnable instances posted and not yet run. A zero count together with an empty
     * mConnectionId means nothing is left to reconnect.
     */
    protected AtomicInteger mRetryPending = new AtomicInteger();
    /**
     * Maps a streamer connection id to the Connection it was made from. The keys are the live
     * connections, and the failure path reads an entry before releaseConnection removes it.
     */
    private final Map<Integer, Connection > mConnectionId = new ConcurrentHashMap<>();
    /**
     * Last state reported for each connection id; only ids in RECORD sample new statistics.
     */
    private final Map<Integer, Streamer.ConnectionState> mConnectionState = new ConcurrentHashMap<>();
    /**
     * Traffic statistics per connection, created with the connection and initialised when it
     * reaches CONNECTED.
     */
    private final Map<Integer, ConnectionStatistics> mConnectionStatistics = new ConcurrentHashMap<>();
    /**
     * Both capture states start as FAILED, so canConnect refuses to connect until the streamer
     * reports STARTED for both audio and video.
     */
    private Streamer.CaptureState mVideoCaptureState = Streamer.CaptureState.FAILED;
    private Streamer.CaptureState mAudioCaptureState = Streamer.CaptureState.FAILED;
    /**
     * Name and status rows, three of each, filled in setContentView; every loop over them is
     * capped by their size, which limits how many connections can be shown.
     */
    private final List<TextView> mConnectionStatus = new ArrayList<>();
    private final List<TextView> mConnectionName = new ArrayList<>();
    /**
     * Milliseconds after which a running recording is stopped and started again; zero disables
     * this cycle, and stopRecord zeroes it so a deliberate stop does not restart.
     */
    private int mRestartRecordInterval;
    /**
     * Window surfaces on the screen surface and on the encoder surface; drawFrame renders each
     * camera frame into both.
     */
    private WindowSurface mScreenOutputSurface;
    private WindowSurface mStreamerOutputSurface;
    private FullFrameRect mFullFrameRect;
    private EglCore mEgl;
    /**
     * 4x4 texture transform read from the camera SurfaceTexture on every frame.
     */
    private final float[] mTexMatrix = new float[16];
    /**
     * GL name of the external texture that mCameraTexture feeds.
     */
    private int mTexId;
    protected Formatter mFormatter;
    private StreamerSurface mStreamer;
    protected StreamConditionerBase mConditioner;
    private Handler mHandler;
    /**
     * Encoder input surface taken from the streamer in createStreamer; createIntermediateSurface
     * wraps it in mStreamerOutputSurface, so it must be set before that call.
     */
    private Surface mStreamerSurface;
    /**
     * Created in onResume and cancelled in onPause; a cancelled Timer cannot schedule again, so
     * each resume makes a new one.
     */
    private Timer mUpdateStatisticsTimer;
    /**
     * for accessing USB
     */
    private USBMonitor mUSBMonitor;
    /**
     * Handler to execute camera related methods
     */
    private UVCCameraHandler mCameraHandler;
    private ActivityResultLauncher<Intent> mSettingsActivityResultLauncher;

    /**
     * Posted with a delay of mRestartRecordInterval when a recording starts; the STOPPED callback
     * then starts the next recording.
     */
    private final Runnable mStopRecord = new Runnable() {
        @Override
        public void run() {
            if (mStreamer != null) {
                mStreamer.stopRecord();
            }
        }
    };

    /**
     * Runs on the main thread once a second, posted by the timer from onResume, to refresh the
     * frame rate, the elapsed time and each connection row.
     */
    protected Runnable mUpdateStatistics = new Runnable() {
        @Override
        public void run() {
            if (mStreamer == null) {
                return;
            }
            mFpsView.setText(mFormatter.fpsToString(mStreamer.getFps()));
            // With no connections, only the frame rate is refreshed and the broadcast time is left
            // as it is.
            if (mConnectionId.keySet().isEmpty()) {
                return;
            }

            for (int id : mConnectionId.keySet()) {
                Streamer.ConnectionState connectionState = mConnectionState.get(id);
                // Only connections whose last reported state is RECORD sample new statistics; the
                // others keep their previous figures.
                if (connectionState == null || connectionState != Streamer.ConnectionState.RECORD) {
                    continue;
                }
                ConnectionStatistics statistics = mConnectionStatistics.get(id);
                if (statistics != null) {
                    statistics.update(mStreamer, id);
                }
            }

            // Elapsed whole seconds: for example, 3,725,000 ms since the start gives 3725, which
            // timeToString then formats.
            long duration = (System.currentTimeMillis() - mBroadcastStartTime) / 1000;
            mBroadcastTime.setText(mFormatter.timeToString(duration));

            // Makes as many rows visible as there are connections before the loop below fills
            // them.
            updateConnectionInfo();
            int position = 0;
            // Rows are filled in the key set's iteration order, which ConcurrentHashMap does not
            // tie to creation order; connections beyond the third get no row.
            for (int id : mConnectionId.keySet()) {
                if (position >= mConnectionName.size() || position >= mConnectionStatus.size()) {
                    break;
                }
                mConnectionName.get(position).setText(mConnectionId.get(id).name);

                ConnectionStatistics statistics = mConnectionStatistics.get(id);
                if (statistics != null) {
                    // Yellow marks a connection whose data loss is growing; otherwise the row is
                    // white.
                    int textColor = statistics.isDataLossIncreasing() ? Color.YELLOW : Color.WHITE;
                    mConnectionStatus.get(position).setTextColor(textColor);
                    mConnectionStatus.get(position).setText(
                            getString(R.string.connection_stats,
                                    mFormatter.bandwidthToString(statistics.getBandwidth()),
                                    mFormatter.trafficToString(statistics.getTraffic())
                            )
                    );
                }
                position++;
            }
        }
    };
    /**
     * Sets the toggle without firing mOnCheckedChangeListener, which would otherwise show the
     * camera dialog or close the camera and connections. It posts to the UI thread so USB
     * callbacks can call it, and the finally block reattaches the listener even if setChecked
     * throws.
     */
    private void setCameraButton(boolean isOn) {
        runOnUiThread(() -> {
            try {
                mCameraButton.setOnCheckedChangeListener(null);
                mCameraButton.setChecked(isOn);
            } finally {
                mCameraButton.setOnCheckedChangeListener(mOnCheckedChangeListener);
            }
        });
    }

    private final CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener
            = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            // Checking the toggle while no camera is open asks the user to pick a USB device. Any
            // other change, including checking while a camera is already open, stops broadcasting,
            // closes the camera and clears the toggle.
            if (isChecked && !mCameraHandler.isOpened()) {
                CameraDialog.showDialog(UsbCameraActivity.this);
            } else {
                releaseConnections();
                mCameraHandler.close();
                setCameraButton(false);
            }
        }
    };

    private final TextureView.SurfaceTextureListener mScreenTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture st, int width, int height) {
            // A second texture is ignored, so the streamer and the GL objects are never built
            // twice over the first one.
            if (mScreenTexture != null) {
                Log.e(TAG, "SurfaceTexture already exists");
                return;
            }
            mScreenTexture = st;
            createStreamer();
            createIntermediateSurface();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture st, int width, int height) {
            // pass
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
            // Returning true tells the TextureView to release the texture itself; the GL objects
            // built on it are released separately in onStop.
            mScreenTexture = null;
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture st) {
            // pass
        }
    };

    /**
     * Each new camera frame triggers one drawFrame.
     */
    private final SurfaceTexture.OnFrameAvailableListener mFrameAvailableListener =
            st -> drawFrame();

    /**
     * Latches the newest camera frame into mTexId once, then draws that texture with the same
     * matrix first to the screen and then to the encoder surface. Any exception, including one
     * caused by surfaces already released in onStop, is logged and the frame is dropped.
     */
    private void drawFrame() {
        try {
            mScreenOutputSurface.makeCurrent();
            // updateTexImage needs the EGL context to be current, so makeCurrent comes first; it
            // runs once so both outputs get the same frame.
            mCameraTexture.updateTexImage();
            mCameraTexture.getTransformMatrix(mTexMatrix);
            mFullFrameRect.drawFrame(mTexId, mTexMatrix);
            // The time applies to the frame that the next swapBuffers sends, so it comes first.
            mScreenOutputSurface.setPresentationTime(System.nanoTime());
            mScreenOutputSurface.swapBuffers();

            // Switching the current surface to the encoder's window keeps the same context and
            // texture, so no second updateTexImage is needed.
            mStreamerOutputSurface.makeCurrent();
            mFullFrameRect.drawFrame(mTexId, mTexMatrix);
            mStreamerOutputSurface.setPresentationTime(System.nanoTime());
            mStreamerOutputSurface.swapBuffers();
        } catch (Exception e) {
            // Ignore CurrentContext error
            Log.w(TAG, "Draw did not performed");
        }
    }

    /**
     * USBMonitor
     */
    private final USBMonitor.OnDeviceConnectListener mOnDeviceConnectListener = new USBMonitor.OnDeviceConnectListener() {
        @Override
        public void onAttach(final UsbDevice device) {
            Log.v(TAG, "onAttach:");
            Toast.makeText(UsbCameraActivity.this, "USB_DEVICE_ATTACHED", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onConnect(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock, final boolean createNew) {
            Log.v(TAG, "onConnect:");
            // The control block of the chosen device opens the camera, and preview then goes into
            // mCameraSurface, which feeds drawFrame.
            mCameraHandler.open(ctrlBlock);
            startPreview();
        }

        @Override
        public void onDisconnect(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock) {
            Log.v(TAG, "onDisconnect:");
            if ((mCameraHandler != null)) {
                // The close goes through queueEvent with no delay instead of being called
                // directly; the toggle is cleared whether or not a handler exists.
                queueEvent(() -> mCameraHandler.close(), 0);
            }
            setCameraButton(false);
        }

        @Override
        public void onDettach(final UsbDevice device) {
            Log.v(TAG, "onDettach:");
            Toast.makeText(UsbCameraActivity.this, "USB_DEVICE_DETACHED", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel(final UsbDevice device) {
            Log.v(TAG, "onCancel:");
            // A cancelled permission request leaves no camera open, so the toggle is cleared.
            setCameraButton(false);
        }
    };

    @Override
    public USBMonitor getUSBMonitor() {
        return mUSBMonitor;
    }

    @Override
    public void onDialogResult(boolean canceled) {
        Log.v(TAG, "onDialogResult:canceled=" + canceled);
        // Cancelling the device dialog only unchecks the toggle; nothing is open yet to close.
        if (canceled) {
            setCameraButton(false);
        }
    }

    /**
     * Binds every view the activity uses as soon as the layout is set, so the rest of onCreate can
     * rely on them. The three name and status pairs fix how many connections can be displayed, and
     * the flash, flip and shoot buttons are hidden.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        mFpsView = findViewById(R.id.fps);
        mBroadcastTime = findViewById(R.id.broadcast_time);
        mConnectionStatus.add(0, findViewById(R.id.connection_status));
        mConnectionStatus.add(1, findViewById(R.id.connection_status1));
        mConnectionStatus.add(2, findViewById(R.id.connection_status2));
        mConnectionName.add(0, findViewById(R.id.connection_name));
        mConnectionName.add(1, findViewById(R.id.connection_name1));
        mConnectionName.add(2, findViewById(R.id.connection_name2));
        mPreviewFrame = findViewById(R.id.preview_afl);
        mTextureView = findViewById(R.id.texture_view);
        mCaptureButton = findViewById(R.id.btn_capture);
        mCaptureButton.setOnClickListener(view -> onBroadcastClick());
        mMuteButton = findViewById(R.id.btn_mute);
        mMuteButton.setOnClickListener(view -> onMuteClick());
        findViewById(R.id.btn_flash).setVisibility(View.INVISIBLE);
        findViewById(R.id.btn_flip).setVisibility(View.INVISIBLE);
        findViewById(R.id.btn_shoot).setVisibility(View.INVISIBLE);
        mSettingsButton = findViewById(R.id.btn_settings);
        mSettingsButton.setOnClickListener(view -> onSettingsClick());
        mRecIndicator = findViewById(R.id.rec_indicator);
        mCameraButton = findViewById(R.id.camera_button);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate:");
        // Window flags and requestWindowFeature come before setContentView, because Android
        // rejects feature requests once content has been added.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_usb);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        // Main-looper handler shared by statistics updates, record timing and retries, and handed
        // to the streamer through getHandler.
        mHandler = new Handler(Looper.getMainLooper());
        mFormatter = new Formatter(this);
        int format;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Format and frame size are stored as strings. If any one fails to parse, all three fall
        // back to their defaults and all three keys are removed, so later reads get the defaults
        // too.
        try {
            format = Integer.parseInt(
                    sharedPref.getString(
                            getString(R.string.usb_camera_format_key),
                            getString(R.string.usb_camera_format_default))
            );
            mPreviewWidth = Integer.parseInt(
                    sharedPref.getString(
                            getString(R.string.usb_camera_frame_width_key),
                            getString(R.string.usb_camera_frame_width_default))
            );
            mPreviewHeight = Integer.parseInt(
                    sharedPref.getString(
                            getString(R.string.usb_camera_frame_height_key),
                            getString(R.string.usb_camera_frame_height_default))
            );
        } catch (NumberFormatException ignored) {
            // in case of changed preferences key
            format = Integer.parseInt(getString(R.string.usb_camera_format_default));
            mPreviewWidth = Integer.parseInt(getString(R.string.usb_camera_frame_width_default));
            mPreviewHeight = Integer.parseInt(getString(R.string.usb_camera_frame_height_default));
            sharedPref.edit()
                    .remove(getString(R.string.usb_camera_format_key))
                    .remove(getString(R.string.usb_camera_frame_width_key))
                    .remove(getString(R.string.usb_camera_frame_height_key))
                    .apply();
        }
        // For example, 640x480 gives a ratio of 1.333, so the preview frame keeps the camera's
        // proportions.
        mPreviewFrame.setAspectRatio(mPreviewWidth / (float) mPreviewHeight);
        mTextureView.setSurfaceTextureListener(mScreenTextureListener);
        mUSBMonitor = new USBMonitor(this, mOnDeviceConnectListener);
        // Uses the format and size just read; createStreamer and createIntermediateSurface read
        // the same static size, so the camera, the texture buffer and the encoder agree.
        mCameraHandler = UVCCameraHandler.createHandler(
                this, null,
                0, mPreviewWidth, mPreviewHeight, format);
        // The toggle listener is attached only after the camera handler exists, since the listener
        // calls into it.
        mCameraButton.setOnCheckedChangeListener(mOnCheckedChangeListener);
        // Registered during onCreate, before the activity starts, as the Activity Result API
        // requires.
        mSettingsActivityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), this::onSettingsActivityResult);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.v(TAG, "onStart:");
        mUSBMonitor.register();
        // onStop released the streamer and its surfaces, but the TextureView keeps its texture
        // (e.g. back from Settings), so onSurfaceTextureAvailable does not come again: rebuild here.
        if (mScreenTexture != null && mStreamer == null) {
            createStreamer();
            createIntermediateSurface();
        }
    }

    @Override
    protected void onStop() {
        Log.v(TAG, "onStop:");
        // The camera, the GL surfaces and then the streamer are released in that order; the
        // streamer's encoder surface stays wrapped by mStreamerOutputSurface until
        // releaseIntermediateSurface runs.
        if (mCameraHandler != null) {
            mCameraHandler.close();
        }
        releaseIntermediateSurface();
        releaseStreamer();
        setCameraButton(false);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy:");
        // Nulling the fields after release lets onDisconnect and onStop skip the camera handler
        // from then on.
        if (mCameraHandler != null) {
            mCameraHandler.release();
            mCameraHandler = null;
        }

        if (mUSBMonitor != null) {
            mUSBMonitor.destroy();
            mUSBMonitor = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // First post after one second, then one every second; the timer thread only posts
        // mUpdateStatistics, so views are touched on the main thread.
        mUpdateStatisticsTimer = new Timer();
        mUpdateStatisticsTimer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        mHandler.post(mUpdateStatistics);
                    }
                }, 1000, 1000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mUpdateStatisticsTimer != null) {
            mUpdateStatisticsTimer.cancel();
            mUpdateStatisticsTimer = null;
        }
    }

    private void startPreview() {
        // Preview goes into mCameraSurface, which exists only after createIntermediateSurface has
        // run.
        mCameraHandler.startPreview(mCameraSurface);
    }

    /**
     * Builds one EGL context with two window surfaces, one on the screen texture and one on the
     * encoder surface, plus the camera SurfaceTexture whose frames drawFrame copies into both.
     * Needs mScreenTexture and mStreamerSurface to be set beforehand.
     */
    void createIntermediateSurface() {
        Log.v(TAG, "createIntermediateSurface:");
        mEgl = new EglCore(null, EglCore.FLAG_RECORDABLE);
        mScreenSurface = new Surface(mScreenTexture);
        mScreenOutputSurface = new WindowSurface(mEgl, mScreenSurface, false);
        // The context must be current before the shader program and the texture object are
        // created.
        mScreenOutputSurface.makeCurrent();
        Texture2dProgram texture2dProgram = new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT);
        mFullFrameRect = new FullFrameRect(texture2dProgram);
        mTexId = mFullFrameRect.createTextureObject();
        mCameraTexture = new SurfaceTexture(mTexId);
        // Camera frames are delivered at the preview size read in onCreate.
        mCameraTexture.setDefaultBufferSize(mPreviewWidth, mPreviewHeight);
        mCameraTexture.setOnFrameAvailableListener(mFrameAvailableListener);
        mCameraSurface = new Surface(mCameraTexture);
        mStreamerOutputSurface = new WindowSurface(mEgl, mStreamerSurface, false);
    }

    /**
     * Each field is null-checked and cleared, so a second call does nothing. The window surfaces
     * are released before the EGL core they belong to.
     */
    void releaseIntermediateSurface() {
        Log.v(TAG, "releaseIntermediateSurface:");
        if (mCameraSurface != null) {
            mCameraSurface.release();
            mCameraSurface = null;
        }

        if (mCameraTexture != null) {
            mCameraTexture.release();
            mCameraTexture = null;
        }

        if (mScreenOutputSurface != null) {
            mScreenOutputSurface.release();
            mScreenOutputSurface = null;
        }

        if (mScreenSurface != null) {
            mScreenSurface.release();
            mScreenSurface = null;
        }

        if (mStreamerOutputSurface != null) {
            mStreamerOutputSurface.release();
            mStreamerOutputSurface = null;
        }

        if (mEgl != null) {
            mEgl.release();
            mEgl = null;
        }
    }

    /**
     * Builds the streamer from saved audio and video settings and starts both captures; the
     * results arrive later through the capture state callbacks. If build returns null, capture is
     * not started and the broadcast button does nothing.
     */
    private void createStreamer() {
        StreamerSurfaceBuilder builder = new StreamerSurfaceBuilder();
        builder.setContext(this);
        builder.setListener(mListener);

        VideoConfig videoConfig = new VideoConfig();
        videoConfig.type = VideoEncoderSettings.mimeType(this);
        videoConfig.profileLevel = VideoEncoderSettings.profileLevel(this, videoConfig.type);
        videoConfig.videoSize = new Streamer.Size(mPreviewWidth, mPreviewHeight);
        // The bit rate is derived from the config, so type, profile level and size are filled in
        // before it.
        videoConfig.bitRate = VideoEncoderSettings.bitRate(this, videoConfig);
        videoConfig.bitRateMode = VideoEncoderSettings.bitRateMode(this, videoConfig.type);

        builder.setAudioConfig(AudioSettings.newAudioConfig(this));
        builder.setVideoConfig(videoConfig);

        mStreamer = builder.build();
        if (mStreamer != null) {
            mStreamer.startAudioCapture();
            mStreamer.startVideoCapture();
            mStreamerSurface = mStreamer.getEncoderSurface();
        }
    }

    /**
     * connect to all configured endpoints
     */
    protected boolean createConnections() {
        if (!canConnect()) {
            // canConnect also needs the network, which no_usb_preview does not tell of.
            showToast(isConnected() ? R.string.no_usb_preview : R.string.not_connected);
            return false;
        }
        // Each configured endpoint is tried once; an endpoint that yields no id is skipped, and
        // the broadcast goes ahead if at least one succeeds.
        List<Connection> connections = ConnectivitySettings.connections(this);
        if (connections.isEmpty()) {
            showToast(R.string.no_uri);
            return false;
        }
        for (Connection connection: connections) {
            createConnection(connection);
        }

        // If every endpoint failed at creation, nothing is recorded and broadcastClick leaves the
        // button in its start state.
        if (mConnectionId.isEmpty()) {
            return false;
        }

        // Recording starts only once at least one connection exists, and the broadcast clock
        // starts with it.
        startRecord();
        mBroadcastStartTime = System.currentTimeMillis();

        if (!mConnectionId.isEmpty() && mConditioner != null) {
            mConditioner.start(mStreamer);
        }

        setConnectionInfo(true);
        return true;
    }

    /**
     * create connection to endpoint
     */
    protected int createConnection(Connection connection) {
        // Picks the connection type from the URL scheme and returns the streamer's id, or -1 when
        // the URL has no scheme, the scheme is not handled, or the helper throws
        // URISyntaxException.
        Uri parsedUrl = Uri.parse(connection.url);
        String scheme = parsedUrl.getScheme();
        if (scheme == null) {
            return -1;
        }
        int id = -1;
        try {
            // Lowercased with Locale.US so that, for example, RTMPS becomes rtmps on any device
            // language and matches the rtmp prefix; rtsp variants also match by prefix, while srt
            // must match exactly.
            scheme = scheme.toLowerCase(Locale.US);
            if (scheme.startsWith("rtmp") || scheme.startsWith("rtsp")) {
                id = mStreamer.createConnection(ConnectionHelper.toConnectionConfig(connection, this));
            } else if (scheme.equals("srt")) {
                id = mStreamer.createConnection(ConnectionHelper.toSrtConfig(connection, this));
            }
        } catch (URISyntaxException e) {
            return -1;
        }

        // Only a real id is tracked; its state is recorded later, when the streamer reports it.
        if (id != -1) {
            mConnectionId.put(id, connection);
            mConnectionStatistics.put(id, new ConnectionStatistics());
            if (mConditioner != null) {
                mConditioner.addConnection(id);
            }
        }
        return id;
    }

    /**
     * Release all connection ot endpoint. reset state to initial.
     */
    protected void releaseConnections() {
        mBroadcastOn = false;
        // Removing entries while iterating is allowed on a ConcurrentHashMap key set, which does
        // not throw ConcurrentModificationException.
        for (int id : mConnectionId.keySet()) {
            releaseConnection(id);
        }
        // The counter and the posted retries are reset together, so mRetryPending keeps matching
        // what is queued.
        mRetryPending.set(0);
        mHandler.removeCallbacksAndMessages(RETRY_TOKEN);
        mCaptureButton.setBackgroundResource(R.drawable.btn_start);
        enableSettingsButton(mSettingsButton, true);
        stopRecord();
        if (mConditioner != null) {
            mConditioner.stop();
        }
        setConnectionInfo(false);
    }

    protected void releaseConnection(int id) {
        // Without a streamer, or with id -1, nothing is removed, but the rows are still refreshed.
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
     * Shows the first count rows and hides the rest. For example, two connections and three rows
     * leave rows 0 and 1 visible and reset row 2 to a blank name with the connecting text, ready
     * for reuse.
     */
    protected void updateConnectionInfo() {
        int count = mConnectionId.size();
        for (int i = 0; i < mConnectionName.size() && i < mConnectionStatus.size(); i++) {
            if (i < count) { // show active connections
                mConnectionName.get(i).setVisibility(View.VISIBLE);
                mConnectionStatus.get(i).setVisibility(View.VISIBLE);
            } else { // hide or reset inactive connections
                mConnectionName.get(i).setVisibility(View.INVISIBLE);
                mConnectionName.get(i).setText("");
                mConnectionStatus.get(i).setVisibility(View.INVISIBLE);
                mConnectionStatus.get(i).setText(getString(R.string.connecting));
            }
        }
    }

    /**
     * On start, the rows for the current connections are reset to white with the connecting text;
     * on stop, every row is cleared and hidden. With four connections and three rows, the guard
     * returns after setting the time label and leaves the rows as they were.
     */
    protected void setConnectionInfo(boolean broadcastOn) {
        int visibility = broadcastOn ? View.VISIBLE : View.INVISIBLE;
        mBroadcastTime.setText(broadcastOn ? "00:00:00" : "");
        mBroadcastTime.setVisibility(visibility);
        int count = broadcastOn ? mConnectionId.size() : mConnectionName.size();
        if (count > mConnectionName.size() || count > mConnectionStatus.size()) {
            return;
        }
        for (int i = 0; i < count; i++) {
            TextView textView = mConnectionName.get(i);
            textView.setTextColor(Color.WHITE);
            textView.setText("");
            textView.setVisibility(visibility);
        }
        for (int i = 0; i < count; i++) {
            TextView textView = mConnectionStatus.get(i);
            textView.setTextColor(Color.WHITE);
            textView.setText(broadcastOn ? getString(R.string.connecting) : "");
            textView.setVisibility(visibility);
        }
    }

    protected void enableSettingsButton(ImageButton settingsButton, boolean enable) {
        settingsButton.setEnabled(enable);
        // Enabled shows at 0.3 alpha; disabled dims further to 0.1.
        settingsButton.setAlpha(enable ? 0.3f : 0.1f);
    }

    protected boolean isAudioCaptureStarted() {
        return mAudioCaptureState == Streamer.CaptureState.STARTED;
    }

    protected boolean isVideoCaptureStarted() {
        return mVideoCaptureState == Streamer.CaptureState.STARTED;
    }

    protected boolean isConnected() {
        // True only when an active network exists and reports itself connected.
        ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return (activeNetwork != null && activeNetwork.isConnected());
    }

    /**
     * Connecting needs a streamer, both captures reported STARTED, and a network;
     * createConnections and RetryRunnable both check this first.
     */
    protected boolean canConnect() {
        if (mStreamer == null) {
            return false;
        }
        return isAudioCaptureStarted() && isVideoCaptureStarted() && isConnected();
    }

    void onBroadcastClick() {
        broadcastClick();
    }

    protected void broadcastClick() {
        // On start, the flag, the button image and the settings lock change only if at least one
        // connection was created.
        if (mStreamer == null) {
            return;
        }

        if (!mBroadcastOn) {
            if (createConnections()) {
                mBroadcastOn = true;
                mCaptureButton.setBackgroundResource(R.drawable.btn_stop);
                enableSettingsButton(mSettingsButton, false);
            }
        } else {
            releaseConnections();
        }
    }

    void onMuteClick() {
        mute(!mIsMuted);
    }

    /**
     * Applies silence to the streamer's audio and switches the button between a highlighted muted
     * look and a dim one. While audio capture is not started the call is ignored entirely, and
     * mIsMuted keeps its value.
     */
    protected void mute(boolean isMuted) {
        if (mStreamer == null) {
            return;
        }
        if (isAudioCaptureStarted()) {
            mIsMuted = isMuted;
            mStreamer.setSilence(mIsMuted);
            if (mIsMuted) {
                mMuteButton.setAlpha(1.0f);
                mMuteButton.setBackgroundResource(R.drawable.button_inverse);
                mMuteButton.setImageResource(R.drawable.button_mute_on);
            } else {
                mMuteButton.setAlpha(0.3f);
                mMuteButton.setBackgroundResource(R.drawable.button);
                mMuteButton.setImageResource(R.drawable.button_mute_off);
            }
        }
    }

    void onSettingsClick() {
        openSettings();
    }

    protected void openSettings() {
        // The launcher exists once onCreate has run. Leaving for settings triggers onStop, which
        // releases the streamer, and onStart rebuilds it on return.
        if (mSettingsActivityResultLauncher != null) {
            Intent requestSettingsIntent = new Intent(UsbCameraActivity.this, SettingsActivity.class);
            mSettingsActivityResultLauncher.launch(requestSettingsIntent);
        }
    }

    private void onSettingsActivityResult(ActivityResult result) {
        // Settings can close the whole activity by returning RESULT_QUIT; other results are
        // ignored.
        if (result.getResultCode() == SettingsActivity.RESULT_QUIT) {
            finish();
        }
    }

    /**
     * Connections are closed first, while mStreamer is still set, because releaseConnections and
     * stopRecord need it; nulling it afterwards makes late connection callbacks return early.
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
     * stopRecord clears any pending timed stop and zeroes the interval first, then the interval is
     * read again; for example, if the setting gives 600000 ms, each recording is stopped and
     * restarted every ten minutes.
     */
    private void startRecord() {
        if (mStreamer == null) {
            return;
        }
        stopRecord(); // cleanup record timer
        mRestartRecordInterval = MediaFileSettings.recordingIntervalMillis(this);
        MediaFileSettings.startRecord(this, mStreamer);
    }

    /**
     * Zeroing the interval before stopping means the STOPPED callback calls onSaveFinished but
     * starts no new recording.
     */
    private void stopRecord() {
        if (mStreamer == null) {
            return;
        }
        mHandler.removeCallbacks(mStopRecord); // cleanup record timer
        mRestartRecordInterval = 0;
        mRecIndicator.setVisibility(View.INVISIBLE);
        mStreamer.stopRecord();
    }

    /**
     * Retries to create connection
     */
    protected class RetryRunnable implements Runnable {

        /**
         * Endpoint to reconnect, kept here because releaseConnection has already dropped it from
         * mConnectionId.
         */
        private final Connection connection;

        public RetryRunnable(Connection connection) {
            this.connection = connection;
        }

        @Override
        public void run() {
            // Each run uses up one pending count; a refused or failed attempt posts a new retry
            // and adds the count back. For example, a drop sets the count to 1, the run brings it
            // to 0, and a failed attempt returns it to 1. Once the broadcast has ended, nothing is
            // reposted.
            mRetryPending.decrementAndGet();
            if (mBroadcastOn) {
                // Without both captures started or a network, the attempt is skipped and treated
                // as a failure.
                int id = canConnect() ? createConnection(connection) : -1;
                if (id == -1) {
                    mHandler.postAtTime(new RetryRunnable(connection), RETRY_TOKEN, SystemClock.uptimeMillis() + RETRY_TIMEOUT);
                    mRetryPending.incrementAndGet();
                }
            }
        }
    }

    private final Streamer.Listener mListener = new Streamer.Listener() {

        @Override
        public Handler getHandler() {
            // Main-looper handler from onCreate, shared with retries, record timing and
            // statistics.
            return mHandler;
        }

        @Override
        public void onMetadataReceived(int connectionId, String metadata) {
            // pass
        }

        @Override
        public void onSnapshotStateChanged(Streamer.RecordState state, Uri uri, Streamer.SaveMethod saveMethod) {
            // pass
        }

        @Override
        public void onRecordStateChanged(Streamer.RecordState state, Uri uri, Streamer.SaveMethod saveMethod) {
            Log.d(TAG, "onRecordStateChanged, state=" + state);
            // The REC indicator shows only while a recording is in progress.
            mRecIndicator.setVisibility(state == Streamer.RecordState.STARTED ? View.VISIBLE : View.INVISIBLE);
            switch (state) {
                case STARTED:
                    // A positive interval schedules the timed stop of this recording.
                    if (mRestartRecordInterval > 0) {
                        mHandler.postDelayed(mStopRecord, mRestartRecordInterval);
                    }
                    break;
                case STOPPED:
                    MediaFileSettings.onSaveFinished(UsbCameraActivity.this, uri, saveMethod, null);
                    // After a timed stop, the next recording starts at once; after stopRecord the
                    // interval is zero and the chain ends.
                    if (mRestartRecordInterval > 0) {
                        MediaFileSettings.startRecord(UsbCameraActivity.this, mStreamer);
                    }
                    break;
            }
        }

        @Override
        public void onConnectionStateChanged(int id, Streamer.ConnectionState state, Streamer.Status status, JSONObject extras) {
            Log.d(TAG, "onConnectionStateChanged, connectionId=" + id + ", state=" + state + ", status=" + status);
            if (mStreamer == null) {
                return; // callback after release() call
            }
            // Ids no longer tracked, such as those already released by releaseConnections, are
            // ignored.
            if (!mConnectionId.containsKey(id)) {
                return;
            }
            mConnectionState.put(id, state);
            switch (state) {
                case INITIALIZED:
                    // pass
                    break;
                case SETUP:
                    // pass
                    break;
                case CONNECTED:
                    ConnectionStatistics statistics = mConnectionStatistics.get(id);
                    if (statistics != null) {
                        // Statistics restart from the moment the connection is established.
                        statistics.init();
                    }
                    break;
                case RECORD:
                    // pass
                    break;
                default: // DISCONNECTED and unknown
                    // The Connection is read before releaseConnection removes it, so the retry
                    // knows which endpoint to use.
                    Connection connection = mConnectionId.get(id);
                    releaseConnection(id);
                    if (status != Streamer.Status.AUTH_FAIL) {
                        // AUTH_FAIL is not salvageable.
                        // Retry otherwise / with different URL
                        mHandler.postAtTime(new RetryRunnable(connection), RETRY_TOKEN, SystemClock.uptimeMillis() + RETRY_TIMEOUT);
                        mRetryPending.incrementAndGet();
                    }
                    // A retry just posted keeps the count above zero, so the broadcast ends here
                    // only when the last connection fails with AUTH_FAIL and no other retry is
                    // queued.
                    if (mConnectionId.isEmpty() && mRetryPending.get() == 0) {
                        // all connections failed. call off recording
                        releaseConnections();
                    }
            }
        }

        @Override
        public void onVideoCaptureStateChanged(Streamer.CaptureState state) {
            Log.d(TAG, "onVideoCaptureStateChanged, state=" + state);
            // Stored for canConnect. Any state other than STARTED or STOPPED counts as a failure:
            // it stops recording and video capture and shows the encoder or the general failure
            // message.
            mVideoCaptureState = state;
            switch(state) {
                case STARTED:
                    break;
                case STOPPED:
                    break;
                default:
                    if (mStreamer != null) {
                        stopRecord();
                        mStreamer.stopVideoCapture();
                    }
                    showToast(state == Streamer.CaptureState.ENCODER_FAIL ?
                            R.string.video_status_encoder_fail :
                            R.string.video_status_fail);
            }
        }

        @Override
        public void onAudioCaptureStateChanged(Streamer.CaptureState state) {
            Log.d(TAG, "onAudioCaptureStateChanged, state=" + state);
            // Stored for canConnect and mute. Any state other than STARTED or STOPPED counts as a
            // failure: it stops recording and audio capture and shows the matching failure
            // message.
            mAudioCaptureState = state;
            switch(state) {
                case STARTED:
                    break;
                case STOPPED:
                    break;
                default:
                    if (mStreamer != null) {
                        stopRecord();
                        mStreamer.stopAudioCapture();
                    }
                    showToast(state == Streamer.CaptureState.ENCODER_FAIL ?
                            R.string.audio_status_encoder_fail :
                            R.string.audio_status_fail);
            }
        }
    };
}
