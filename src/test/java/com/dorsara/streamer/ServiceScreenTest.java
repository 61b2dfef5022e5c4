/*
 * Drives the foreground-service screen end to end under Robolectric, playing Android's part
 * itself. Each test opens the screen through open(). That method builds StreamerService from the
 * start intent the screen sent, registers its binder for bindService, delivers the start command,
 * fires surfaceCreated, then runs the device until the streamer is ready. mService is built on the
 * first open() and reused by later ones, so a second screen binds to the same service; this is how
 * a broadcast is shown to outlive its screen. setUp installs StandInDevice and empties
 * connections; tearDown stops and destroys the service and clears the other boxes and the static
 * codec and audio shadows.
 */
package com.dorsara.streamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.CompoundButton;

import androidx.preference.PreferenceManager;

import com.dorsara.libstream.RtmpPeer;
import com.dorsara.libstream.StreamerGLTest;
import com.dorsara.streamer.preference.SettingsActivity;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

/**
 * The foreground-service screen on the stand-in device, opened from the launcher with the
 * foreground-service (or radio) setting on; Android's part (starting the service the screen asks
 * for, handing its binder to bindService) is played here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StreamerGLTest.ShadowSession.class)
public class ServiceScreenTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Null until the first open(); later open() calls reuse it, and tearDown stops and destroys it
     * only if a test built it.
     */
    private ServiceController<StreamerService> mService;
    /**
     * The screen currently open; close() resets it to null, and withoutPermissionsNothingIsBound
     * sets it without going through open().
     */
    private ActivityController<StreamerServiceActivity> mController;

    @Before
    public void setUp() {
        // Must run before any screen opens, since it grants the permissions and registers the
        // cameras, encoders, network, battery and microphone the app queries.
        StandInDevice.install(mApp);
        ObjectBox.init(mApp);
        // Connections are emptied before each test so a broadcast only targets the peer a test
        // adds with addConnection.
        ObjectBox.get().boxFor(Connection.class).removeAll();
        // With this setting on, the launcher must start StreamerServiceActivity, which open()
        // asserts.
        setPreference(R.string.foreground_service_key, true);
    }

    @After
    public void tearDown() {
        // Null in tests that never call open(), such as withoutPermissionsNothingIsBound.
        if (mService != null) {
            mService.get().stop();
            mService.destroy();
        }
        ObjectBox.get().boxFor(ImageLayerConfig.class).removeAll();
        ObjectBox.get().boxFor(IncomingConnection.class).removeAll();
        // These shadows keep codecs and the audio source in static state, so they would otherwise
        // carry into the next test, where install() adds them again.
        ShadowMediaCodec.clearCodecs();
        ShadowAudioRecord.clearSource();
    }

    private void setPreference(int key, boolean value) {
        // commit() writes at once, so the value is in place before the launcher or service reads
        // it.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean(mApp.getString(key), value).commit();
    }

    /**
     * The launcher opens the service screen, which starts the service; once its window has the
     * preview surface, the screen binds and attaches.
     */
    private StreamerServiceActivity open() {
        ActivityController<LaunchActivity> launcher = Robolectric.buildActivity(LaunchActivity.class).setup();
        // Robolectric only records the launcher's startActivity, so the test builds the screen
        // itself from that intent.
        Intent intent = shadowOf(launcher.get()).getNextStartedActivity();
        assertEquals(StreamerServiceActivity.class.getName(), intent.getComponent().getClassName());
        mController = Robolectric.buildActivity(StreamerServiceActivity.class, intent).setup();

        // The screen's startService is likewise only recorded; its intent is what the service is
        // built and started with.
        Intent start = shadowOf(mApp).getNextStartedService();
        assertEquals(StreamerService.class.getName(), start.getComponent().getClassName());
        // On a second open() the existing service is kept, so the new screen binds to the one
        // still broadcasting.
        if (mService == null) {
            mService = Robolectric.buildService(StreamerService.class, start).create();
            // Without this mapping bindService would hand the screen no binder for
            // StreamerService.
            shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, StreamerService.class),
                    mService.get().onBind(start));
        }
        // Delivered on every open(), including to a service that is already running.
        mService.withIntent(start).startCommand(0, 1);

        SurfaceView surfaceView = mController.get().binding.surfaceView;
        // The fake holder makes no surface of its own, so every registered callback is told one
        // exists; only then does the screen bind and attach.
        for (SurfaceHolder.Callback callback : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surfaceView.getHolder());
        }
        StreamerServiceActivity screen = mController.get();
        // Both parts are needed: the service's streamer being ready does not by itself mean the
        // screen has shown its capture button.
        runUntil("capture", () -> mService.get().isStreamerReady() && screen.binding.btnCapture.getVisibility() == View.VISIBLE);
        return screen;
    }

    /**
     * The window's surface goes, then the screen.
     */
    private void close() {
        SurfaceView surfaceView = mController.get().binding.surfaceView;
        // The surface is torn down before the activity lifecycle, matching the order the class
        // comment gives for a window going away.
        for (SurfaceHolder.Callback callback : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceDestroyed(surfaceView.getHolder());
        }
        mController.pause().stop().destroy();
        mController = null;
    }

    /**
     * Runs the device (camera frames, the main looper) until the condition holds.
     */
    private void runUntil(String what, BooleanSupplier condition) {
        StandInDevice.runUntil(what, condition, () -> {
            // The streamer is null while the settings are open (see
            // theSettingsRebuildTheStreamerOrEndTheService), and then rounds only move the looper
            // on; each round moves the clock 20 ms.
            if (mService != null && mService.get().getStreamer() != null) {
                StandInDevice.frame(mService.get().getStreamer());
            }
        }, Duration.ofMillis(20));
    }

    private static void addConnection(int port) {
        Connection connection = new Connection();
        connection.name = "peer";
        // The peer listens on the loopback address at the port it was given, and active marks the
        // connection to be used when the broadcast starts.
        connection.url = "rtmp://127.0.0.1:" + port + "/live/key";
        connection.active = true;
        ObjectBox.get().boxFor(Connection.class).put(connection);
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // Takes the first posted notification and assumes one exists; with none, get(0) throws.
        return shadowOf(manager).getAllNotifications().get(0);
    }

    @Test
    public void aBroadcastGoesOnWithoutTheScreenAndTheNextScreenStopsIt() throws Exception {
        // Port 0 picks a free port; the layer server accepts nothing, so the layer's request stays
        // unanswered when the broadcast starts.
        try (RtmpPeer peer = new RtmpPeer(0); ServerSocket layerServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            addConnection(peer.getPort());
            // An image layer whose server has not answered when the broadcast starts.
            ImageLayerConfig layer = new ImageLayerConfig();
            layer.url = "http://127.0.0.1:" + layerServer.getLocalPort() + "/logo.png";
            layer.active = true;
            ObjectBox.get().boxFor(ImageLayerConfig.class).put(layer);
            StreamerServiceActivity screen = open();
            screen.binding.btnCapture.performClick();
            // Settings are disabled while a broadcast runs; the second screen checks the same at
            // its start.
            assertFalse(screen.binding.btnSettings.isEnabled());
            layerServer.close();
            // Statistics come once the connection is in RECORD; the layers still reach the streamer.
            runUntil("record", () -> peer.video.size() >= 2 && peer.audio.size() >= 2
                    && screen.binding.connectionStatus.getText().toString().contains(", ")
                    && ReflectionHelpers.getField(mService.get().getStreamer(), "mOverlays") != null);
            assertEquals("peer", screen.binding.connectionName.getText().toString());
            assertEquals(mApp.getString(R.string.action_title_stop), notification().actions[0].title.toString());
            // Turns the torch on so the next screen can be checked for showing it on.
            screen.flashClick();

            close();
            // Frames keep flowing after close() because runUntil steps the service's streamer, not
            // the screen; more than five new video messages show the broadcast went on.
            int received = peer.video.size();
            runUntil("media without the screen", () -> peer.video.size() > received + 5);
            assertTrue(mService.get().isBroadcastOn());
            assertFalse(peer.closed);

            // Reuses mService, so this screen binds to the service still broadcasting rather than
            // a new one.
            StreamerServiceActivity next = open();
            assertFalse(next.binding.btnSettings.isEnabled());
            // The new screen's quick settings show the torch as it is.
            assertTrue(((CompoundButton) MainScreenTest.findText(next.binding.containerCamera, mApp.getString(R.string.torch))).isChecked());
            // On a screen attached to a running broadcast, capture stops it; the peer then sees
            // its connection closed.
            next.binding.btnCapture.performClick();
            runUntil("closed", () -> peer.closed);
            assertFalse(mService.get().isBroadcastOn());
            assertTrue(next.binding.btnSettings.isEnabled());
            assertEquals(mApp.getString(R.string.notification_idle),
                    notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        }
    }

    /**
     * The camera is let go while the settings are open; back from them the streamer is made
     * again (and the talkback, which they may have changed), or the service and the screen end
     * when the settings ask the app to quit.
     */
    @Test
    public void theSettingsRebuildTheStreamerOrEndTheService() throws Exception {
        StreamerServiceActivity screen = open();
        screen.binding.btnSettings.performClick();
        // The settings screen is started for a result; its intent is kept to deliver results back
        // twice below.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The camera is released as soon as the settings open, so the service holds no streamer.
        assertNull(mService.get().getStreamer());

        try (ServerSocket talkbackPeer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            IncomingConnection talkback = new IncomingConnection();
            talkback.url = "sldp://127.0.0.1:" + talkbackPeer.getLocalPort() + "/talk";
            talkback.active = true;
            // The talkback connection is stored while the settings are open, so the rebuilt
            // streamer must read it afresh to show the indicator.
            ObjectBox.get().boxFor(IncomingConnection.class).put(talkback);
            // Even a cancelled return rebuilds the streamer.
            shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
            runUntil("capture again", () -> mService.get().isStreamerReady());
            assertEquals(View.VISIBLE, screen.binding.talkbackIndicator.getVisibility());
        }

        screen.binding.btnSettings.performClick();
        // RESULT_QUIT ends both sides: the screen finishes, the streamer is gone and the service
        // stops itself.
        shadowOf(screen).receiveResult(settings, SettingsActivity.RESULT_QUIT, null);
        assertTrue(screen.isFinishing());
        assertNull(mService.get().getStreamer());
        assertTrue(shadowOf(mService.get()).isStoppedBySelf());
    }

    /**
     * A tap focuses, also with a camera that has no zoom (the front one) and so no scale detector
     * that takes the touch; it locks nothing.
     */
    @Test
    public void aTapFocusesWithACameraWithoutZoom() {
        StreamerServiceActivity screen = open();
        // Camera "1" is the front one, installed with max zoom 1 and minimum focus distance 0.
        screen.binding.btnFlip.performClick();
        runUntil("front camera", () -> mService.get().isStreamerReady() && "1".equals(mService.get().getStreamer().getCameraId()));
        int[] at = new int[2];
        screen.binding.surfaceView.getLocationInWindow(at);
        long time = SystemClock.uptimeMillis();
        // DOWN and UP at the same instant and point, 10 px inside the surface's window position,
        // make a tap; they go through the decor view as real touches do.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            screen.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(time, time, action, at[0] + 10, at[1] + 10, 0));
        }
        assertEquals(View.VISIBLE, screen.binding.indicator.getVisibility());
        // After a second of looper time the tap has still locked nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.INVISIBLE, screen.binding.lock.getVisibility());
    }

    /**
     * Without the permissions the screen says so and binds nothing, so it unbinds nothing when
     * its surface goes (Android would throw).
     */
    @Test
    public void withoutPermissionsNothingIsBound() {
        // CAMERA is denied after setUp granted it; unbinding is made to throw, so any unbind
        // without a bind fails the test.
        shadowOf(mApp).denyPermissions(Manifest.permission.CAMERA);
        shadowOf(mApp).setUnbindServiceShouldThrowIllegalArgument(true);
        // Built directly with no launcher intent, and no service is built.
        mController = Robolectric.buildActivity(StreamerServiceActivity.class).setup();
        SurfaceView surfaceView = mController.get().binding.surfaceView;
        for (SurfaceHolder.Callback callback : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surfaceView.getHolder());
        }
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(shadowOf(mApp).getBoundServiceConnections().isEmpty());
        // close() fires surfaceDestroyed, which must not unbind since nothing was bound.
        close();
    }

    /**
     * With no broadcast and no screen the service counts the idle timeout down and stops.
     */
    @Test
    public void anIdleServiceWithoutAScreenStopsAfterTheTimeout() {
        // The timeout is stored as the string "2", and the countdown text is expected to show 2.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString(mApp.getString(R.string.idle_timeout_key), "2").commit();
        open();
        assertEquals(mApp.getString(R.string.notification_idle), notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        close();
        assertEquals(mApp.getString(R.string.idle_countdown_notification, 2), notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // At most 500 rounds of 20 ms of looper time each, so the timeout must run out within 10 s
        // of clock advance.
        runUntil("stopped", () -> shadowOf(mService.get()).isStoppedBySelf());
        assertEquals(mApp.getString(R.string.idle_timeout_notification), notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void radioModeSendsAudioOnly() throws Exception {
        // In radio mode the flip button is hidden, and ten audio messages must arrive with no
        // video at all.
        setPreference(R.string.radio_mode_key, true);
        try (RtmpPeer peer = new RtmpPeer(0)) {
            addConnection(peer.getPort());
            StreamerServiceActivity screen = open();
            assertEquals(View.INVISIBLE, screen.binding.btnFlip.getVisibility());
            screen.binding.btnCapture.performClick();
            runUntil("audio", () -> peer.audio.size() >= 10);
            assertTrue(peer.video.isEmpty());
        }
    }
}
