package com.dorsara.libstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Range;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

/**
 * StreamerGL on the host's cameras: Robolectric's CameraManager with a back camera (flash, 4x
 * zoom) and a front one (no flash, no zoom), or Camera1's ShadowCamera; EGL and GLES are no-ops.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StreamerGLTest.ShadowSession.class)
public class StreamerGLTest {
    /**
     * Robolectric's capture session only configures; like a device's, this one also reports
     * onReady when its repeating request is stopped, so the request is built again.
     */
    @Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
    public static class ShadowSession extends ShadowCameraCaptureSessionImpl {
        @RealObject
        CameraCaptureSessionImpl mSession;

        @Implementation
        protected void stopRepeating() {
            CameraCaptureSession.StateCallback callback = ReflectionHelpers.getField(mSession, "mStateCallback");
            Looper looper = Looper.myLooper();
            new Handler(looper != null ? looper : Looper.getMainLooper()).post(() -> callback.onReady(mSession));
        }

        @Implementation
        protected void abortCaptures() {
        }
    }

    private static final Streamer.Size BACK_SIZE = new Streamer.Size(1920, 1080);
    private static final Streamer.Size FRONT_SIZE = new Streamer.Size(1280, 720);

    final List<Streamer.CaptureState> mStates = new CopyOnWriteArrayList<>();
    final List<Streamer.RecordState> mSnapshots = new CopyOnWriteArrayList<>();
    private StreamerGL mStreamer;

    private final Streamer.Listener mListener = new Streamer.Listener() {
        final Handler mHandler = new Handler(Looper.getMainLooper());
        public Handler getHandler() { return mHandler; }
        public void onConnectionStateChanged(int id, Streamer.ConnectionState s, Streamer.Status st, JSONObject i) { }
        public void onVideoCaptureStateChanged(Streamer.CaptureState state) { mStates.add(state); }
        public void onAudioCaptureStateChanged(Streamer.CaptureState state) { }
        public void onRecordStateChanged(Streamer.RecordState s, Uri uri, Streamer.SaveMethod m) { }
        public void onSnapshotStateChanged(Streamer.RecordState s, Uri uri, Streamer.SaveMethod m) { mSnapshots.add(s); }
        public void onMetadataReceived(int id, String metadata) { }
    };

    private static CameraCharacteristics camera(int facing, boolean flash, float maxZoom) {
        CameraCharacteristics cc = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(cc);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, maxZoom);
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
                new Range[]{new Range<>(15, 30), new Range<>(30, 30)});
        shadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES,
                new int[]{CameraMetadata.CONTROL_AF_MODE_OFF, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO});
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-12, 12));
        return cc;
    }

    private static CameraConfig config(String id, Streamer.Size size) {
        CameraConfig config = new CameraConfig();
        config.cameraId = id;
        config.videoSize = size;
        config.fpsRange = new Streamer.FpsRange(30, 30);
        return config;
    }

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera("0", camera(CameraMetadata.LENS_FACING_BACK, true, 4f));
        shadowOf(manager).addCamera("1", camera(CameraMetadata.LENS_FACING_FRONT, false, 1f));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));
    }

    @After
    public void tearDown() {
        if (mStreamer != null) {
            mStreamer.release();
        }
    }

    private StreamerGL build(boolean camera2) {
        return build(camera2, Streamer.ConcurrentCameraMode.OFF);
    }

    private StreamerGL build(boolean camera2, Streamer.ConcurrentCameraMode mode) {
        StreamerGLBuilder builder = new StreamerGLBuilder();
        builder.setContext(RuntimeEnvironment.getApplication());
        builder.setListener(mListener);
        builder.setVideoConfig(new VideoConfig());
        List<CameraConfig> cameras = Arrays.asList(config("0", BACK_SIZE), config("1", FRONT_SIZE));
        for (CameraConfig config : cameras) {
            // Camera1 ranges are in thousandths, as CameraRegistry lists them.
            config.fpsRange = camera2 ? config.fpsRange : new Streamer.FpsRange(15000, 15000);
        }
        builder.setCameraConfig(cameras);
        builder.setCamera2(camera2);
        builder.setConcurrentCameraMode(mode);
        StreamerGL streamer = builder.build(Streamer.Mode.VIDEO_ONLY);
        assertNotNull(streamer);
        return streamer;
    }

    /**
     * Runs the main looper until the condition holds; the camera thread runs on its own.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    private VideoListenerSingleCam listener() {
        return ReflectionHelpers.getField(mStreamer, "mVideoListener");
    }

    /**
     * The Camera2 session of the camera facing that way is configured.
     */
    private boolean sessionReady(boolean front) {
        VideoListenerSingleCam listener = listener();
        return ReflectionHelpers.getField(listener, "mCaptureSession") != null && listener.isFrontCamera() == front;
    }

    /**
     * The camera hands a frame to its SurfaceTexture.
     */
    private void deliverFrame() {
        VideoListenerSingleCam listener = listener();
        listener.onFrameAvailable(listener.mCameraTexture);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void captureStartsOnTheFirstFrameAndFlipsBetweenTheCameras() throws Exception {
        mStreamer = build(true);
        mStreamer.startVideoCapture();
        waitFor(() -> sessionReady(false));
        File snapshot = File.createTempFile("snapshot", ".jpg");
        snapshot.deleteOnExit();
        mStreamer.takeSnapshot(Uri.fromFile(snapshot), Streamer.SaveMethod.FILE, Bitmap.CompressFormat.JPEG, 90, true);
        deliverFrame();
        assertEquals(Arrays.asList(Streamer.CaptureState.STARTED), mStates);
        assertEquals(BACK_SIZE, mStreamer.getActiveCameraVideoSize());
        // The stream's frame is read back and saved off the drawing thread.
        waitFor(() -> mSnapshots.contains(Streamer.RecordState.STOPPED));
        assertTrue(snapshot.length() > 0);

        mStreamer.flip();
        assertEquals("1", mStreamer.getCameraId());
        assertEquals(FRONT_SIZE, mStreamer.getActiveCameraVideoSize());
        waitFor(() -> sessionReady(true));
        mStreamer.flip();
        assertEquals("0", mStreamer.getCameraId());
        assertEquals(BACK_SIZE, mStreamer.getActiveCameraVideoSize());
        waitFor(() -> sessionReady(false));
        mStreamer.flip("1", null);
        waitFor(() -> sessionReady(true));

        mStreamer.stopVideoCapture();
        waitFor(() -> mStates.contains(Streamer.CaptureState.STOPPED));
        // The next start opens the camera that was on show.
        assertEquals("1", mStreamer.getCameraId());
        assertEquals(FRONT_SIZE, mStreamer.getActiveCameraVideoSize());
    }

    @Test
    public void zoomIsHeldInTheCameraRangeAndTorchNeedsAFlash() throws Exception {
        mStreamer = build(true);
        mStreamer.startVideoCapture();
        waitFor(() -> sessionReady(false));
        assertEquals(4f, mStreamer.getMaxZoom(), 0f);
        mStreamer.zoomTo(10f);
        assertEquals(4f, mStreamer.getZoom(), 0f);
        mStreamer.zoomTo(0.5f);
        assertEquals(1f, mStreamer.getZoom(), 0f);
        mStreamer.zoomTo(2.5f);
        assertEquals(2.5f, mStreamer.getZoom(), 0f);

        // Each toggle rebuilds the capture request (with the flash mode) once the session is ready.
        mStreamer.toggleTorch();
        assertTrue(mStreamer.isTorchOn());
        shadowOf(Looper.getMainLooper()).idle();
        mStreamer.toggleTorch();
        assertFalse(mStreamer.isTorchOn());
        shadowOf(Looper.getMainLooper()).idle();

        mStreamer.flip("1", null);
        waitFor(() -> sessionReady(true));
        mStreamer.toggleTorch();
        assertFalse(mStreamer.isTorchOn());
        mStreamer.zoomTo(2f);
        assertEquals(1f, mStreamer.getZoom(), 0f);
        // Each camera keeps its own zoom.
        assertEquals(2.5f, mStreamer.getZoom("0", null), 0f);
        assertFalse(mStates.contains(Streamer.CaptureState.FAILED));
    }

    @Test
    public void thePreviewDrawsTheLayersOnlyWhenAskedAndTheStreamAlways() throws Exception {
        mStreamer = build(true);
        mStreamer.setPreviewOverlays(false);
        List<String> drawn = new CopyOnWriteArrayList<>();
        mStreamer.setOverlays(Arrays.asList(new SurfaceImageBitmap() {
            @Override
            public void draw(int width, int height, float horizontal, float vertical, boolean mirror, int flags) {
                drawn.add(width + "x" + height);
            }
        }));
        mStreamer.startVideoCapture();
        waitFor(() -> sessionReady(false));
        deliverFrame();
        listener().drawDisplayOverlays(640, 360);
        // Only the stream's frame (the VideoConfig's 1280x720) has the layer.
        assertEquals(Arrays.asList("1280x720"), drawn);
    }

    @Test
    public void cameraOneCaptureStarts() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        mStreamer = build(false);
        mStreamer.startVideoCapture();
        waitFor(() -> ReflectionHelpers.getField(listener(), "mCamera") != null);
        deliverFrame();
        assertEquals(Arrays.asList(Streamer.CaptureState.STARTED), mStates);
        assertEquals(BACK_SIZE, mStreamer.getActiveCameraVideoSize());
        Camera camera = ReflectionHelpers.getField(listener(), "mCamera");
        waitFor(() -> shadowOf(camera).isPreviewing());
        int[] fps = new int[2];
        camera.getParameters().getPreviewFpsRange(fps);
        assertEquals("[15000, 15000]", Arrays.toString(fps));
    }

    @Test
    public void concurrentCamerasDrawOnceBothDeliver() throws Exception {
        mStreamer = build(true, Streamer.ConcurrentCameraMode.PICTURE_IN_PICTURE);
        mStreamer.startVideoCapture();
        VideoListenerConcurrentCam listener = ReflectionHelpers.getField(mStreamer, "mVideoListener");
        waitFor(() -> listener.mCaptureSessions.size() == 2);
        // Torch and focus asked for while the back camera's session is not yet configured.
        CameraCaptureSession backSession = listener.mCaptureSessions.remove("0");
        mStreamer.toggleTorch();
        mStreamer.focus();
        assertTrue(mStreamer.isTorchOn());
        listener.mCaptureSessions.put("0", backSession);
        VideoListenerConcurrentCam.CameraOutputTarget back = listener.mOutputTargets.get("0");
        back.onFrameAvailable(back.surfaceTexture);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mStates.isEmpty());
        VideoListenerConcurrentCam.CameraOutputTarget front = listener.mOutputTargets.get("1");
        front.onFrameAvailable(front.surfaceTexture);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(Streamer.CaptureState.STARTED), mStates);

        Streamer.ConcurrentCameraInfo info = mStreamer.getConcurrentCameraInfo();
        assertEquals(Streamer.ConcurrentCameraMode.PICTURE_IN_PICTURE, info.mode);
        assertEquals(2, info.cameraIds.size());
        mStreamer.flip("1", null);
        assertEquals("1", mStreamer.getConcurrentCameraInfo().selectedCameraId);
        assertEquals(FRONT_SIZE, mStreamer.getActiveCameraVideoSize());
    }
}
