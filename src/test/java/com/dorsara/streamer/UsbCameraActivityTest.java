/*
 * Runs the USB camera screen under Robolectric, with shadows that let the graphics path be
 * observed. ShadowCameraSurface turns a canvas posted to a texture-backed Surface into a
 * frame-available event. ShadowEgl and ShadowEglExt log each buffer swap and presentation-time
 * call into sEgl, which setUp clears. Each test plugs in a camera or adds a connection as it
 * needs, calls start() to come in through LaunchActivity, and waits on each state with runUntil.
 * runUntil steps the main looper and feeds encoded frames while the camera is open. tearDown
 * closes the activity and clears the static codec and audio sources.
 */
package com.dorsara.streamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.opengl.EGL14;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.preference.PreferenceManager;

import com.dorsara.libstream.RtmpPeer;
import com.dorsara.libstream.StreamerSurface;
import com.dorsara.streamer.preference.SettingsActivity;
import com.serenegiant.usbcameracommon.UVCCameraHandler;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurface;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The USB camera screen, opened by the launcher in USB camera mode, with a camera plugged into
 * Robolectric's UsbManager.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbCameraActivityTest.ShadowCameraSurface.class, UsbCameraActivityTest.ShadowEgl.class,
        UsbCameraActivityTest.ShadowEglExt.class})
public class UsbCameraActivityTest {
    /** What the screen's GL calls do to its window surfaces, in order: "time" or "swap". */
    static final List<String> sEgl = new CopyOnWriteArrayList<>();

    /**
     * As on a device, a picture posted to a Surface made from a SurfaceTexture tells the
     * texture's listener that a frame is available.
     */
    @Implements(Surface.class)
    public static class ShadowCameraSurface extends ShadowSurface {
        @Implementation
        protected void unlockCanvasAndPost(Canvas canvas) {
            // The base shadow does the post first; the extra event is raised only for a Surface
            // built from a SurfaceTexture.
            super.unlockCanvasAndPost(canvas);
            if (getSurfaceTexture() != null) {
                // postEventFromNative is the platform's static hook for frame-available callbacks.
                // Calling it with a weak reference to the texture reaches the texture's
                // OnFrameAvailableListener, as a real frame would.
                ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                        ReflectionHelpers.ClassParameter.from(WeakReference.class, new WeakReference<>(getSurfaceTexture())));
            }
        }
    }

    @Implements(EGL14.class)
    public static class ShadowEgl extends ShadowEGL14 {
        @Implementation
        protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
            // Every swap is logged and reported successful, so rendering goes on without a real
            // EGL surface.
            sEgl.add("swap");
            return true;
        }
    }

    @Implements(EGLExt.class)
    public static class ShadowEglExt {
        @Implementation
        protected static boolean eglPresentationTimeANDROID(EGLDisplay display, EGLSurface surface, long nsecs) {
            // Logged as "time". The preview test expects one before each "swap", which proves a
            // frame's timestamp is set before that frame is swapped.
            sEgl.add("time");
            return true;
        }
    }

    // Set only in start(), so tearDown checks for null when a test failed before that.
    private ActivityController<UsbCameraActivity> mController;
    private UsbCameraActivity mActivity;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        StandInDevice.install(RuntimeEnvironment.getApplication());
        // Switches on USB camera mode, which is what makes LaunchActivity forward to
        // UsbCameraActivity. commit() writes at once, before any activity reads it.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.usb_camera_key), true).commit();
        ObjectBox.init(context);
        // Each test starts with no saved connections and adds what it needs through addConnection.
        ObjectBox.get().boxFor(Connection.class).removeAll();
        // sEgl is static, so entries from the previous test must go.
        sEgl.clear();
    }

    @After
    public void tearDown() {
        if (mController != null) {
            // The activity is fully destroyed before the static codec and audio sources are
            // cleared below.
            mController.pause().stop().destroy();
        }
        ShadowMediaCodec.clearCodecs();
        ShadowAudioRecord.clearSource();
    }

    /**
     * Starts the app as the launcher does; the screen's TextureView gets its texture, the
     * microphone and the encoder start.
     */
    private void start() {
        // LaunchActivity is set up only to read which screen it starts. The assertion shows the
        // USB camera setting took effect.
        Intent intent = shadowOf(Robolectric.buildActivity(LaunchActivity.class).setup().get()).getNextStartedActivity();
        assertEquals(UsbCameraActivity.class.getName(), intent.getComponent().getClassName());
        mController = Robolectric.buildActivity(UsbCameraActivity.class, intent).setup();
        mActivity = mController.get();
        TextureView textureView = mActivity.findViewById(R.id.texture_view);
        // Robolectric never makes the TextureView's texture, so its listener is called by hand
        // with 1280x720. Capture is then awaited until both audio and video report started.
        textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1280, 720);
        runUntil("capture", () -> mActivity.isAudioCaptureStarted() && mActivity.isVideoCaptureStarted());
    }

    /**
     * Runs the device (the main looper and its clock, 20 ms a step; the encoder's output while a
     * camera is open) until the condition holds.
     */
    private void runUntil(String what, BooleanSupplier condition) {
        // Each 20 ms step also pushes one encoded frame into mStreamer, but only while the camera
        // handler is open and a streamer exists. Before a camera is picked there is no encoder
        // output.
        StandInDevice.runUntil(what, condition, () -> {
            UVCCameraHandler camera = ReflectionHelpers.getField(mActivity, "mCameraHandler");
            if (camera.isOpened() && streamer() != null) {
                StandInDevice.encodedFrame(streamer());
            }
        }, Duration.ofMillis(20));
    }

    private StreamerSurface streamer() {
        return ReflectionHelpers.getField(mActivity, "mStreamer");
    }

    private void plugInCamera() {
        // A camera with no configurations whose serial reader answers "1234".
        UsbDevice camera = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x046d, 0x0825, 239, 2, 1,
                "Maker", "USB Camera", "1.0", new UsbConfiguration[0], "1234", false, true, false, false, true)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1234";
                    }
                });
        UsbManager usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        // The true argument registers the device with permission already granted, so the camera
        // dialog lists it without a request.
        shadowOf(usbManager).addOrUpdateUsbDevice(camera, true);
    }

    private static void addConnection(int port) {
        Connection connection = new Connection();
        connection.name = "peer";
        // Points at the loopback port the test chose. With active set, the screen streams to this
        // connection, and its name "peer" appears in connection_name.
        connection.url = "rtmp://127.0.0.1:" + port + "/live/key?x=1";
        connection.active = true;
        ObjectBox.get().boxFor(Connection.class).put(connection);
    }

    @Test
    public void thePickedCameraPreviewsAndGoesLiveToAnRtmpPeer() throws Exception {
        plugInCamera();
        // Port 0 lets RtmpPeer take any free port, read back with getPort(). Closing it at the end
        // of the block is what the Settings part below runs after.
        try (RtmpPeer peer = new RtmpPeer(0)) {
            addConnection(peer.getPort());
            start();
            ToggleButton cameraButton = mActivity.findViewById(R.id.camera_button);
            cameraButton.performClick();
            // Item 0 is the only camera, the one plugged in above.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            // The camera's frames reach the screen and the encoder, each stamped before it is sent.
            runUntil("preview", () -> sEgl.size() >= 8);
            // Eight entries mean at least four frames; the first two must each be stamped before
            // their swap.
            assertEquals(Arrays.asList("time", "swap", "time", "swap"), sEgl.subList(0, 4));
            assertTrue(cameraButton.isChecked());

            mActivity.findViewById(R.id.btn_capture).performClick();
            // Settings stay locked while broadcasting and are enabled again once capture stops, as
            // checked below.
            assertFalse(mActivity.findViewById(R.id.btn_settings).isEnabled());
            runUntil("publishing", () -> peer.publishing);
            runUntil("media", () -> peer.video.size() >= 2 && peer.audio.size() >= 2);
            TextView status = mActivity.findViewById(R.id.connection_status);
            // The status text contains ", " only once statistics are shown. The test checks for
            // nothing more specific.
            runUntil("statistics", () -> status.getText().toString().contains(", "));
            assertEquals("peer", ((TextView) mActivity.findViewById(R.id.connection_name)).getText().toString());
            // The last audio sample the peer receives must equal the level StandInDevice's
            // microphone supplies, then drop to 0 after mute.
            runUntil("sound", () -> StandInDevice.lastSample(peer) == StandInDevice.MIC_LEVEL);
            mActivity.findViewById(R.id.btn_mute).performClick();
            runUntil("silence", () -> StandInDevice.lastSample(peer) == 0);

            // A second press stops the broadcast. The peer sees the connection closed, and
            // broadcast_time is hidden again.
            mActivity.findViewById(R.id.btn_capture).performClick();
            runUntil("closed", () -> peer.closed);
            assertEquals(View.INVISIBLE, mActivity.findViewById(R.id.broadcast_time).getVisibility());
            assertTrue(mActivity.findViewById(R.id.btn_settings).isEnabled());
        }

        // Back from Settings the screen streams again, on a new streamer.
        StreamerSurface before = streamer();
        mActivity.findViewById(R.id.btn_settings).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
        // The lifecycle a return from Settings goes through. The screen must then hold a
        // different, non-null streamer and capture again.
        mController.pause().stop().restart().start().resume();
        assertNotNull(streamer());
        assertNotSame(before, streamer());
        runUntil("capture again", () -> mActivity.isAudioCaptureStarted() && mActivity.isVideoCaptureStarted());
    }

    @Test
    public void aRetryGoesWithTheBroadcastThatPostedIt() throws Exception {
        int port;
        // Takes a free loopback port and closes the socket at once, so connecting there is refused
        // until RtmpPeer listens on it later.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        addConnection(port);
        plugInCamera();
        start();
        mActivity.findViewById(R.id.camera_button).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        runUntil("preview", () -> sEgl.size() >= 2);
        // The same AtomicInteger is read on every step, so changes made by the screen are seen
        // live.
        AtomicInteger retries = ReflectionHelpers.getField(mActivity, "mRetryPending");
        View capture = mActivity.findViewById(R.id.btn_capture);
        capture.performClick();
        runUntil("refusal", () -> retries.get() == 1);
        // Stopped and started again halfway: the first retry goes with the first broadcast, the
        // second broadcast's own comes a whole timeout after its refusal.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        capture.performClick();
        // Two presses stop and start the broadcast again. After its refusal exactly one retry is
        // pending, so the first broadcast's retry did not stay counted.
        capture.performClick();
        runUntil("second refusal", () -> retries.get() == 1);

        try (RtmpPeer peer = new RtmpPeer(port)) {
            // The clock is now 3.5 s past the first refusal but only about 2 s past the second. No
            // connection must arrive in that time, checked after 300 ms of real time. This proves
            // the first retry did not fire for the second broadcast, whose own retry runUntil then
            // waits for.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
            Thread.sleep(300);
            assertFalse(peer.accepted);
            runUntil("retry", () -> peer.publishing);
        }
    }

    @Test
    public void withoutACameraOrANetworkTheScreenSaysSo() {
        // No camera is plugged in and no connection is saved.
        start();
        ToggleButton cameraButton = mActivity.findViewById(R.id.camera_button);
        cameraButton.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No USB camera found", shadowOf(dialog).getMessage().toString());
        dialog.cancel();
        // Runs the cancel handling posted to the main looper before the toggle is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(cameraButton.isChecked());

        ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes capture refuse with the not_connected toast.
        shadowOf(cm).setActiveNetworkInfo(null);
        mActivity.findViewById(R.id.btn_capture).performClick();
        assertEquals(mActivity.getString(R.string.not_connected), ShadowToast.getTextOfLatestToast());
    }
}
