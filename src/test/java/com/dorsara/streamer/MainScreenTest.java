/*
 * Drives MainActivity on the device StandInDevice sets up, with shadows that record what the app
 * asks of the platform: the muxer's video track sizes, web contents debugging and descriptor
 * closing. A MediaStore provider writes recordings into a temporary folder. Each test first sets
 * preferences and ObjectBox rows, then open() or start() builds the activity and hands it its
 * preview surface, and runUntil feeds camera frames and advances the main looper until a condition
 * holds. Broadcast tests point an RTMP connection at a local RtmpPeer and judge the sound by the
 * last sample it received. tearDown walks the activity to destroy and clears the codec and audio
 * shadows.
 */
package com.dorsara.streamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.database.MatrixCursor;
import android.hardware.camera2.CameraMetadata;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.dorsara.libstream.RtmpPeer;
import com.dorsara.libstream.Streamer;
import com.dorsara.libstream.StreamerGLTest;
import com.dorsara.streamer.overlay.OverlayLoader;
import com.dorsara.streamer.settingsutils.Settings;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The main screen's jobs on the stand-in device, started as the launcher starts it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MainScreenTest.ShadowIoBridge.class, StreamerGLTest.ShadowSession.class, MainScreenTest.ShadowMuxer.class,
        MainScreenTest.ShadowDebugWebView.class})
public class MainScreenTest {
    /**
     * Closing a ParcelFileDescriptor (a recording into MediaStore) reaches into FileDescriptor's
     * private field, which Java 17 refuses; a stream over the descriptor closes it instead.
     */
    @Implements(className = "libcore.io.IoBridge", isInAndroidSdk = false)
    public static class ShadowIoBridge {
        @Implementation
        protected static void closeAndSignalBlockedThreads(FileDescriptor fd) throws IOException {
            // A null or already invalid descriptor is left alone, so a second close does nothing.
            if (fd != null && fd.valid()) {
                // Closing the stream closes the descriptor itself, which is the effect the
                // platform call needs.
                new FileOutputStream(fd).close();
            }
        }
    }

    /**
     * Keeps the size of each video track that a recording adds to its file.
     */
    @Implements(MediaMuxer.class)
    public static class ShadowMuxer extends ShadowMediaMuxer {
        /**
         * This list is static and shared across tests; the recording test clears it before
         * starting.
         */
        static final List<String> sVideoSizes = new CopyOnWriteArrayList<>();

        @Implementation
        protected static int nativeAddTrack(long nativeObject, String[] keys, Object[] values) {
            // keys and values are parallel arrays, so a key's index finds its value.
            List<String> names = Arrays.asList(keys);
            // Only formats with a width, meaning video tracks, are kept; audio tracks pass through
            // unrecorded.
            if (names.contains(MediaFormat.KEY_WIDTH)) {
                // Stored as width, "x", then height, for example "320x240".
                sVideoSizes.add(values[names.indexOf(MediaFormat.KEY_WIDTH)] + "x" + values[names.indexOf(MediaFormat.KEY_HEIGHT)]);
            }
            // Hands the track to the stock shadow so the muxer still writes its file.
            return ShadowMediaMuxer.nativeAddTrack(nativeObject, keys, values);
        }
    }

    /**
     * Keeps what the app last asked of web contents debugging.
     */
    @Implements(WebView.class)
    public static class ShadowDebugWebView extends ShadowWebView {
        /**
         * Static, so it keeps the last value across tests unless a test sets it again.
         */
        static boolean sDebugging;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            sDebugging = enabled;
        }
    }

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;

    /**
     * MediaStore as far as recording needs it: each inserted row is a file of the folder; like
     * MediaStore, it keeps relative paths with a trailing slash.
     */
    public static class MediaProvider extends ContentProvider {
        static File sFolder;
        /**
         * Keyed by the row uri that insert returns; update, query and openFile look rows up here
         * and expect one of those uris.
         */
        private final Map<Uri, ContentValues> mRows = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Ids count from 1 in insert order, so the first recording gets id 1.
            Uri row = ContentUris.withAppendedId(uri, mRows.size() + 1);
            // Copies the values, so later changes by the caller don't reach the stored row.
            mRows.put(row, new ContentValues(values));
            mRows.get(row).put(MediaStore.MediaColumns.RELATIVE_PATH, values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) + "/");
            return row;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            mRows.get(uri).putAll(values);
            return 1;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Always returns one row holding the requested columns of that uri; a column never
            // stored reads as null.
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = mRows.get(uri).get(projection[i]);
            }
            cursor.addRow(values);
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The recording is written into sFolder under the row's display name, which is how the
            // recording test finds it.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }

        File file(Uri uri) {
            // DISPLAY_NAME must have been set at insert, since it names the file.
            return new File(sFolder, mRows.get(uri).getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        // Set up before the store and any activity, so both run on the device it installs.
        StandInDevice.install(RuntimeEnvironment.getApplication());
        ObjectBox.init(RuntimeEnvironment.getApplication());
        // Each test adds only the connections it needs, so rows left by other tests are removed
        // first.
        ObjectBox.get().boxFor(Connection.class).removeAll();
    }

    @After
    public void tearDown() {
        if (mController != null) {
            // Lets the activity's own teardown run before the codec and audio shadows are cleared
            // below.
            mController.pause().stop().destroy();
        }
        ShadowMediaCodec.clearCodecs();
        ShadowAudioRecord.clearSource();
    }

    // Formats the resource with args, as the saved_to toast check needs.
    private static String string(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    private void setPreference(int key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(string(key), value).commit();
    }

    /**
     * Opens the main screen; its window gets the preview surface, the camera and microphone
     * start.
     */
    private void start() {
        open();
        // Waits until both captures report started, which follows the surface handed over in
        // open().
        runUntil("capture", () -> mActivity.isAudioCaptureStarted() && mActivity.isVideoCaptureStarted());
    }

    /** Opens the main screen and gives its window the preview surface. */
    private void open() {
        // setup takes the activity to resumed, but the surface is still missing after it.
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
        SurfaceView surfaceView = mActivity.binding.surfaceView;
        // Nothing else calls surfaceCreated on the fake holder, so each registered callback is
        // given it by hand.
        for (SurfaceHolder.Callback callback : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surfaceView.getHolder());
        }
    }

    private void runUntil(String what, BooleanSupplier condition) {
        // With the default step, the looper clock moves 20 ms on each 20 ms round, keeping pace
        // with real time.
        runUntil(what, condition, Duration.ofMillis(20));
    }

    /**
     * Runs the device (camera frames, the main looper, its clock moved on by step each 20 ms)
     * until the condition holds.
     */
    private void runUntil(String what, BooleanSupplier condition, Duration step) {
        StandInDevice.runUntil(what, condition, () -> {
            // mStreamerGL may not exist yet early in a test, so frames are fed only once it does.
            if (mActivity.mStreamerGL != null) {
                StandInDevice.frame(mActivity.mStreamerGL);
            }
        }, step);
    }

    private void runFor(long ms) {
        long until = System.currentTimeMillis() + ms;
        // Waits on wall-clock time, not looper time, and feeds frames throughout; with ms 500 it
        // stops at the first check past 500 ms.
        runUntil(ms + " ms", () -> System.currentTimeMillis() > until);
    }

    private static Connection addConnection(String name, int port) {
        Connection connection = new Connection();
        connection.name = name;
        // An active RTMP row pointing at the loopback peer's port.
        connection.url = "rtmp://127.0.0.1:" + port + "/live/key?x=1";
        connection.active = true;
        ObjectBox.get().boxFor(Connection.class).put(connection);
        return connection;
    }

    @Test
    public void broadcastToAnRtmpPeerGoesLiveAndStops() throws Exception {
        try (RtmpPeer peer = new RtmpPeer(0)) {
            addConnection("peer", peer.getPort());
            start();
            // The first click on capture starts the broadcast, and the second click in this test
            // stops it.
            mActivity.binding.btnCapture.performClick();
            // Settings stay locked while a broadcast runs and unlock once it stops.
            assertFalse(mActivity.binding.btnSettings.isEnabled());
            // the stream buffer has the size the circular buffer setting gives (its default when off)
            Object buffer = ReflectionHelpers.getField(mActivity.mStreamerGL, "mStreamBuffer");
            assertEquals(200, (int) ReflectionHelpers.getField(buffer, "mMaxItems"));
            // Media goes out once the connection is in RECORD: the AVC and AAC headers, then frames.
            runUntil("media", () -> peer.video.size() >= 2 && peer.audio.size() >= 2);
            // The status line gains a ", " once the connection's statistics are shown.
            runUntil("statistics", () -> mActivity.binding.connectionStatus.getText().toString().contains(", "));
            assertEquals("peer", mActivity.binding.connectionName.getText().toString());
            assertEquals(View.VISIBLE, mActivity.binding.broadcastTime.getVisibility());

            mActivity.binding.btnCapture.performClick();
            // RtmpPeer reports closed once the app ends the connection after the second click.
            runUntil("closed", () -> peer.closed);
            assertEquals(View.INVISIBLE, mActivity.binding.connectionName.getVisibility());
            assertEquals(View.INVISIBLE, mActivity.binding.broadcastTime.getVisibility());
            assertTrue(mActivity.binding.btnSettings.isEnabled());
        }
    }

    @Test
    public void muteSilencesTheAudioThatReachesThePeer() throws Exception {
        try (RtmpPeer peer = new RtmpPeer(0)) {
            addConnection("peer", peer.getPort());
            start();
            mActivity.binding.btnCapture.performClick();
            // MIC_LEVEL arrives unchanged when nothing mutes the broadcast.
            runUntil("sound", () -> StandInDevice.lastSample(peer) == StandInDevice.MIC_LEVEL);
            mActivity.binding.btnMute.performClick();
            runUntil("silence", () -> StandInDevice.lastSample(peer) == 0);
            // The same button unmutes on its second click.
            mActivity.binding.btnMute.performClick();
            runUntil("sound again", () -> StandInDevice.lastSample(peer) == StandInDevice.MIC_LEVEL);
        }
    }

    @Test
    public void aRefusedConnectionIsToldAndTriedAgainAfterTheTimeout() throws Exception {
        int port;
        // Opens and closes a socket to get a free loopback port, so nothing listens there and the
        // connection is refused.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        // The retry timeout is stored in seconds; 3 here matches the 3000 ms in the message below.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt(string(R.string.reconnect_timeout_key), 3).commit();
        Connection connection = addConnection("peer", port);
        start();
        mActivity.binding.btnCapture.performClick();
        // Builds the expected toast text for CONN_FAIL with a 3000 ms retry.
        String message = Formatter.getMessage(RuntimeEnvironment.getApplication(), connection,
                Streamer.Status.CONN_FAIL, null, 3000);
        // From here the looper's clock stands still until it is moved on.
        runUntil("refusal", () -> message.equals(ShadowToast.getTextOfLatestToast()), Duration.ZERO);
        // A refusal leaves the broadcast on, waiting to retry.
        assertTrue(mActivity.mBroadcastOn);
        // Stopped and started again halfway: the first retry goes with the first broadcast, the
        // second broadcast's own comes a whole timeout after its refusal.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // Clears the first toast, so the next wait sees only the second refusal.
        ShadowToast.reset();
        mActivity.binding.btnCapture.performClick();
        mActivity.binding.btnCapture.performClick();
        runUntil("second refusal", () -> message.equals(ShadowToast.getTextOfLatestToast()), Duration.ZERO);

        try (RtmpPeer peer = new RtmpPeer(port)) {
            // The first broadcast's retry would have been due 1500 ms after the restart, inside
            // this 2900 ms; the second broadcast's retry falls at 3000 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
            // The real sleep gives any connection attempt time to reach the peer.
            Thread.sleep(300);
            // No accept after 2900 ms shows that the first retry went with the first broadcast and
            // that the second has not run yet.
            assertFalse(peer.accepted);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The last 100 ms reaches 3000 ms after the second refusal, and the retry then
            // publishes.
            runUntil("retry", () -> peer.publishing, Duration.ZERO);
        }
    }

    @Test
    public void cameraControlsZoomFlipLightPauseAndShoot() throws Exception {
        MediaProvider.sFolder = mFolder.getRoot();
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        // Volume keys are set to zoom, snapshots to PNG and stabilization to on; each setting is
        // checked below.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(string(R.string.volume_keys_action_key), Integer.toString(Settings.ACTION_ZOOM))
                .putString(string(R.string.pref_snapshot_format_key), string(R.string.snapshot_png))
                .putString(string(R.string.video_stabilization_mode_key), string(R.string.video_stabilization_mode_on)).commit();
        // An image layer of the pause list, not active, its image already loaded.
        ImageLayerConfig layer = new ImageLayerConfig();
        layer.url = "content://layers/pause.png";
        ObjectBox.get().boxFor(ImageLayerConfig.class).put(layer);
        // Puts a 4x4 bitmap into OverlayLoader's static cache under the layer's url, so the layer
        // needs no loading.
        ReflectionHelpers.<Map<String, Bitmap>>getStaticField(OverlayLoader.class, "sCache")
                .put(layer.url, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        // The id was assigned by the put above; the pause list refers to layers by their id as a
        // string.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putStringSet(string(R.string.layers_pause_list_key), Set.of(Long.toString(layer.id))).commit();
        try (RtmpPeer peer = new RtmpPeer(0)) {
            addConnection("peer", peer.getPort());
            start();
            // The video screen's stabilization choice reaches the camera's settings.
            assertEquals(CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_ON, mActivity.mStreamerGL.getFocusMode().videoStabilizationMode);
            // Each volume key press zooms by 0.2, within the back camera's 1x..4x.
            for (int i = 0; i < 20; i++) {
                // Twenty presses would give 1 + 20 * 0.2 = 5, but zoom stops at the back camera's
                // 4x, which fifteen presses already reach.
                mActivity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
            }
            assertEquals(4f, mActivity.mStreamerGL.getZoom(), 0.001f);
            // The ratio is shown with one decimal.
            assertEquals("4.0x", mActivity.binding.zoomRatio.getText().toString());
            // An NDI receiver's PTZ zoom-out steps 0.2 every 100 ms until it says stop.
            mActivity.onMetadataReceived(1, "<ntk_ptz_zoom_speed zoom_speed=\"-1\"/>");
            // Below 3.5 means at least three 0.2 steps have been taken down from 4x.
            runUntil("zoom out", () -> mActivity.mStreamerGL.getZoom() < 3.5f);
            mActivity.onMetadataReceived(1, "<ntk_ptz_zoom_speed zoom_speed=\"0\"/>");
            float zoom = mActivity.mStreamerGL.getZoom();
            runFor(500);
            // After speed 0 the zoom may still move by one 0.2 step already under way, hence the
            // 0.21 tolerance over 500 ms.
            assertEquals(zoom, mActivity.mStreamerGL.getZoom(), 0.21f);

            // The quick settings' torch switch lights the back camera.
            mActivity.binding.btnQuickSettings.performClick();
            assertEquals(View.VISIBLE, mActivity.binding.quickSettings.getVisibility());
            assertEquals(View.VISIBLE, mActivity.binding.cameraPage.getVisibility());
            // Checking the switch turns the torch on directly.
            torchSwitch().setChecked(true);
            assertTrue(mActivity.mStreamerGL.isTorchOn());

            // Flip: the front camera, without zoom or torch.
            mActivity.binding.btnFlip.performClick();
            assertEquals("1", mActivity.mStreamerGL.getCameraId());
            // With the front camera, the torch switch is disabled and the zoom ratio hidden.
            assertFalse(torchSwitch().isEnabled());
            assertEquals(View.INVISIBLE, mActivity.binding.zoomRatio.getVisibility());

            // A long press on the capture button pauses the live broadcast: the camera gives way
            // to black frames and the sound to silence; a click resumes.
            mActivity.binding.btnCapture.performClick();
            runUntil("sound", () -> StandInDevice.lastSample(peer) == StandInDevice.MIC_LEVEL);
            // performLongClick returns true only when a long-click listener handled the press.
            assertTrue(mActivity.binding.btnCapture.performLongClick());
            runUntil("paused", () -> StandInDevice.lastSample(peer) == 0);
            // The pause list's layer is drawn over the black frames, the active ones (none) after.
            runUntil("pause layer", () -> overlays().size() == 1);
            // Muting and unmuting leave the paused broadcast silent.
            mActivity.binding.btnMute.performClick();
            mActivity.binding.btnMute.performClick();
            runFor(300);
            // Still 0 after 300 ms shows that unmuting did not bring the microphone back while
            // paused.
            assertEquals(0, StandInDevice.lastSample(peer));
            mActivity.binding.btnCapture.performClick();
            // This click resumes rather than stops: the broadcast stays on and the front camera is
            // kept.
            assertTrue(mActivity.mBroadcastOn);
            assertEquals("1", mActivity.mStreamerGL.getCameraId());
            runUntil("resumed", () -> StandInDevice.lastSample(peer) == StandInDevice.MIC_LEVEL);
            // Only active layers are drawn after resuming, and none are set.
            runUntil("active layers", () -> overlays().isEmpty());

            // The snapshot toast names a file ending in .png, as the snapshot format preference
            // chose.
            mActivity.binding.btnShoot.performClick();
            runUntil("snapshot", () -> ShadowToast.getTextOfLatestToast() != null
                    && ShadowToast.getTextOfLatestToast().endsWith(".png"));
        }
    }

    private List<?> overlays() {
        List<?> overlays = ReflectionHelpers.getField(mActivity.mStreamerGL, "mOverlays");
        // The field may be null when no overlays are set, and that is treated as an empty list.
        return overlays == null ? List.of() : overlays;
    }

    private CompoundButton torchSwitch() {
        // The cast assumes the view carrying the torch label is itself the switch.
        return (CompoundButton) findText(mActivity.binding.containerCamera, string(R.string.torch));
    }

    // Depth-first search that returns the first TextView whose text equals text exactly, or null
    // when none does.
    static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void webContentsDebuggingFollowsTheSetting() {
        setPreference(R.string.web_contents_debugging_enabled_key, true);
        start();
        // The preference reaches WebView.setWebContentsDebuggingEnabled while the screen starts.
        assertTrue(ShadowDebugWebView.sDebugging);
    }

    @Test
    public void theCameraSelectScreensChoiceIsWhatFlipGoesThrough() {
        // A one-entry list holding only camera 0, so flip has just one camera to go to.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(string(R.string.sub_cameras_list_key), "[{\"id\":\"0\"}]").commit();
        start();
        mActivity.binding.btnFlip.performClick();
        // Flip goes to "0", the list's camera, not to the front camera "1".
        assertEquals("0", mActivity.mStreamerGL.getCameraId());
    }

    @Test
    public void concurrentCamerasAreTheVideoScreensHostAndGuest() {
        // Concurrent mode "1", with camera "1" as host and camera "0" as guest.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(string(R.string.concurrent_camera_mode_key), "1")
                .putString(string(R.string.concurrent_cam_host_key), "1")
                .putString(string(R.string.concurrent_cam_guest_key), "0").commit();
        open();
        // Uses open() only, since both cameras are set up before any capture starts; frames[0] is
        // the host and frames[1] the guest.
        Object[] frames = ReflectionHelpers.getField(ReflectionHelpers.getField(mActivity.mStreamerGL, "mVideoListener"), "mFrames");
        assertEquals("1", ReflectionHelpers.getField(frames[0], "cameraId"));
        assertEquals("0", ReflectionHelpers.getField(frames[1], "cameraId"));
    }

    @Test
    public void recordOnlyWritesAFile() throws Exception {
        MediaProvider.sFolder = mFolder.getRoot();
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        // In record-only mode, capture writes an MP4 file without any connection.
        setPreference(R.string.mp4rec_key, true);
        // The custom recorder encodes the recording at a size of its own.
        setPreference(R.string.use_custom_recorder_key, true);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt(string(R.string.custom_recorder_width_key), 320)
                .putInt(string(R.string.custom_recorder_height_key), 240).commit();
        ShadowMuxer.sVideoSizes.clear();
        start();

        mActivity.binding.btnCapture.performClick();
        // The rec-only warning shows at once with its initial text; the REC indicator follows once
        // recording runs.
        assertEquals(View.VISIBLE, mActivity.binding.recOnlyWarning.getVisibility());
        assertEquals(string(R.string.recording_to_file_initial), mActivity.binding.recOnlyWarning.getText().toString());
        runUntil("recording", () -> mActivity.binding.recIndicator.getVisibility() == View.VISIBLE);
        runFor(1000);

        mActivity.binding.btnCapture.performClick();
        // saved_to formatted with "" gives its fixed prefix, which can be matched before the path
        // is known.
        runUntil("saved", () -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith(string(R.string.saved_to, "")));
        // The folder holds only this recording, so the first listed file is it.
        File file = mFolder.getRoot().listFiles()[0];
        assertTrue(file.getName().endsWith(".mp4"));
        assertTrue(file.length() > 0);
        assertEquals(string(R.string.saved_to, "DCIM/Streamer/" + file.getName()), ShadowToast.getTextOfLatestToast());
        // Exactly one video track was added, at the custom 320x240 rather than the preview size.
        assertEquals(List.of("320x240"), ShadowMuxer.sVideoSizes);
    }
}
