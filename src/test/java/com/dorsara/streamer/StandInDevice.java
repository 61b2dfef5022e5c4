/*
 * Sets up the device Robolectric presents to the app and lets tests drive it. install() registers
 * cameras, encoders, network, battery, microphone and permissions in static shadows, which tests
 * clear afterwards. frame() and encodedFrame() push a camera frame and encoder output into a
 * streamer by reading its private fields by name, since GL draws nothing. runUntil() alternates
 * such a step with moving the main looper on until a condition holds. lastSample() reads the
 * microphone level back out of what an RtmpPeer received.
 */
package com.dorsara.streamer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;
import android.os.Looper;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.util.SizeF;
import android.view.Surface;

import com.dorsara.libstream.BufferItem;
import com.dorsara.libstream.RtmpPeer;
import com.dorsara.libstream.StreamBuffer;
import com.dorsara.libstream.Streamer;
import com.dorsara.libstream.StreamerGL;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device the app runs on under Robolectric: a back camera (flash, 4x zoom, focus down to
 * 10 cm) and a front one (fixed focus), both 4000x3000 sensors at 15-30 fps giving 1920x1080,
 * 1280x720 and 640x480 streams; an AVC encoder and an AAC encoder, listed in MediaCodecList (each
 * encoded frame holds the first two samples of its PCM, so what a peer receives shows the
 * microphone's level); a microphone that gives a steady level in real time;
 * Wi-Fi with internet access; a battery at 80%; the camera and microphone permissions granted.
 */
public final class StandInDevice {
    /** AudioSpecificConfig: AAC LC, 44100 Hz, 2 channels */
    static final byte[] AAC_CONFIG = {0x12, 0x10};
    /**
     * Written into every 16-bit sample the microphone returns; lastSample() on a peer should read
     * it back.
     */
    static final short MIC_LEVEL = 1000;
    /** the AVC encoder's parameter sets (Baseline, 640x352) and a key frame, with start codes */
    static final byte[] SPS = {0, 0, 0, 1, 0x67, 0x42, (byte) 0xC0, 0x1F, (byte) 0xDA, 0x01, 0x40, 0x16, (byte) 0xE8};
    static final byte[] PPS = {0, 0, 0, 1, 0x68, (byte) 0xCE, 0x3C, (byte) 0x80};
    static final byte[] KEY_FRAME = {0, 0, 0, 1, 0x65, (byte) 0x88, (byte) 0x84, 0x00, 0x33, (byte) 0xFF};

    private StandInDevice() {
    }

    public static void install(Application application) {
        // Granted here for every test; a test may deny one afterwards.
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        CameraManager manager = (CameraManager) application.getSystemService(Context.CAMERA_SERVICE);
        // Camera ids "0" and "1" are the ones tests compare against; a minimum focus distance of 0
        // makes the front camera fixed-focus.
        shadowOf(manager).addCamera("0", camera(CameraMetadata.LENS_FACING_BACK, true, 4f, 10f));
        shadowOf(manager).addCamera("1", camera(CameraMetadata.LENS_FACING_FRONT, false, 1f, 0f));

        // Copies input to output unchanged; video normally enters through a Surface, so
        // encodedFrame() fills the stream buffers directly instead.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(8192, 64,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        // Keeps at most the first 4 input bytes, the first two 16-bit samples:
                        // from position 0 with 4096 bytes, the limit becomes 4 and 4 bytes go out;
                        // fewer remaining bytes go out whole.
                        in.limit(Math.min(in.limit(), in.position() + 4));
                        out.put(in);
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        // Puts AAC_CONFIG in the configured format as csd-0, so the encoder's
                        // format carries the AudioSpecificConfig.
                        format.setByteBuffer("csd-0", ByteBuffer.wrap(AAC_CONFIG));
                    }
                }));
        // Also listed in MediaCodecList, so the app finds both encoders when it queries
        // capabilities rather than creating them by type.
        for (String mime : new String[]{MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_AUDIO_AAC}) {
            MediaFormat format = new MediaFormat();
            format.setString(MediaFormat.KEY_MIME, mime);
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                    .setMediaFormat(format).setIsEncoder(true);
            // Only video gets a profile and level (High, 4.1) and the Surface color format, since
            // its input comes from a Surface.
            if (mime.startsWith("video/")) {
                MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
                level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
                level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel41;
                caps.setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{level})
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface});
            }
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("stand-in." + mime)
                    .setIsEncoder(true).setCapabilities(caps.build()).build());
        }
        ConnectivityManager connectivity = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // Attaches Wi-Fi with internet access to the active network.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // Sent sticky so the battery state is there whenever the app reads it; level 80 of scale
        // 100 gives 80%.
        application.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                ByteBuffer samples = ByteBuffer.wrap(data, offset, size).order(ByteOrder.nativeOrder());
                // Absolute puts at offset + i fill each whole sample; an odd last byte is left
                // alone, e.g. size 5 writes samples at 0 and 2.
                for (int i = 0; i + 1 < size; i += 2) {
                    samples.putShort(offset + i, MIC_LEVEL);
                }
                try {
                    // Each read takes about 10 ms, so audio comes at a steady pace rather than as
                    // fast as it is read; an interrupt is kept on the thread and the read still
                    // returns size.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }

    /**
     * The camera on show gives a picture once its capture session runs: the streamer draws it (the
     * first reports video capture STARTED) and the encoder gives it out as an AVC key frame, with
     * its SPS and PPS in the output format. (The picture goes through GL, which draws nothing
     * here, so the encoder's output is put in the stream buffer directly.)
     */
    public static void frame(StreamerGL streamer) {
        Object listener = ReflectionHelpers.getField(streamer, "mVideoListener");
        // No frame while the listener or its capture session is missing, i.e. while no camera is
        // running, as when the settings are open.
        if (listener == null || ReflectionHelpers.getField(listener, "mCaptureSession") == null) {
            return;
        }
        SurfaceTexture texture = ReflectionHelpers.getField(listener, "mCameraTexture");
        // Calls the listener's private onFrameAvailable with its camera texture, as when the
        // camera delivers a picture.
        ReflectionHelpers.callInstanceMethod(listener, "onFrameAvailable",
                ReflectionHelpers.ClassParameter.from(SurfaceTexture.class, texture));
        encodedFrame(streamer);
    }

    /**
     * The encoders give out what GL drew into their Surface (GL draws nothing here): an AVC key
     * frame, with its SPS and PPS in the output format (the stream's, and the recorder's own).
     */
    public static void encodedFrame(Streamer streamer) {
        // Both the stream buffer and the recorder's buffer are filled, and either may be null.
        for (String field : new String[]{"mStreamBuffer", "mRecordBuffer"}) {
            StreamBuffer buffer = ReflectionHelpers.getField(streamer, field);
            StreamBuffer.VideoFormatParams format = buffer != null ? buffer.getVideoFormatParams() : null;
            // SPS and PPS are set only once, while sps_buf is still null, without their 4-byte
            // start codes; the key frame is put in whole.
            if (format != null && format.sps_buf == null) {
                format.sps_buf = Arrays.copyOfRange(SPS, 4, SPS.length);
                format.pps_buf = Arrays.copyOfRange(PPS, 4, PPS.length);
            }
            if (buffer != null) {
                // Timestamped in microseconds from System.nanoTime(), and flagged as a key frame.
                buffer.putItem(new BufferItem(BufferItem.FrameType.VIDEO, System.nanoTime() / 1000, KEY_FRAME, true));
            }
        }
    }

    /**
     * Runs the device until the condition holds: each 20 ms, the step (camera frames, say), then
     * the main looper with its clock moved on by clock.
     */
    static void runUntil(String what, BooleanSupplier condition, Runnable step, Duration clock) {
        boolean done = false;
        // The condition is checked before each round and its last result kept in done; at most 500
        // rounds with 20 ms sleeps, about 10 s of real time plus the steps.
        for (int i = 0; i < 500 && !(done = condition.getAsBoolean()); i++) {
            step.run();
            shadowOf(Looper.getMainLooper()).idleFor(clock);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        assertTrue("no " + what, done);
    }

    /**
     * The first sample of the last audio message the peer got (each holds the first two samples
     * of its PCM), -1 for none.
     */
    static int lastSample(RtmpPeer peer) {
        byte[] message = null;
        // Drains the peer's whole audio queue, keeping only the last message; later calls see only
        // newer messages.
        for (byte[] m; (m = peer.audio.poll()) != null; ) {
            message = m;
        }
        // Reads bytes 2 and 3 as a little-endian short: 1000 arrives as 0xE8, 0x03, giving 0xE8 |
        // 0x0300 = 1000; the short cast also restores negative levels.
        return message == null ? -1 : (short) ((message[2] & 0xFF) | (message[3] << 8));
    }

    /**
     * Both cameras share a 4000x3000 active array, 15-30 and 30-30 fps ranges, autofocus off or
     * continuous video, and exposure compensation -6..6 in steps of 1/3, i.e. -2 to +2 EV.
     */
    private static CameraCharacteristics camera(int facing, boolean flash, float maxZoom, float minFocusDistance) {
        CameraCharacteristics cc = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(cc);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                new int[]{CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, maxZoom);
        shadow.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, minFocusDistance);
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        shadow.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, new SizeF(6.4f, 4.8f));
        shadow.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[]{4.2f});
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
                new Range[]{new Range<>(15, 30), new Range<>(30, 30)});
        shadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES,
                new int[]{CameraMetadata.CONTROL_AF_MODE_OFF, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO});
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-6, 6));
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 3));
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(new Size(1920, 1080)).addOutputSize(new Size(1280, 720)).addOutputSize(new Size(640, 480)).build());
        return cc;
    }
}
