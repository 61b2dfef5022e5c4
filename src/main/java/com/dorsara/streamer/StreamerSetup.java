/*
 * Builds a StreamerGL from the saved settings and keeps its lens setup in step with later changes.
 * The constructor reads the camera API choice, the device's camera list and the active camera
 * once. build() then picks the video size and frame rate, the flip list of cameras and the lens
 * setup, hands them to StreamerGLBuilder, and afterwards applies gain, audio effects, image layers
 * and web layers. The mVideoConfig and mFocusMode it stores are read later by newConditioner() and
 * by callers. The static helpers copy a changed quick-setting option into the live FocusMode, or
 * fix it from a capture result when a tap lock is active.
 */
package com.dorsara.streamer;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.RggbChannelVector;
import android.media.MicrophoneDirection;
import android.media.audiofx.AudioEffect;
import android.os.Handler;
import android.view.Surface;
import android.webkit.WebView;

import androidx.preference.PreferenceManager;

import com.dorsara.libcommon.CameraInfo;
import com.dorsara.libcommon.CameraRegistry;
import com.dorsara.libstream.AudioConfig;
import com.dorsara.libstream.CameraConfig;
import com.dorsara.libstream.FocusMode;
import com.dorsara.libstream.Streamer;
import com.dorsara.libstream.StreamerGL;
import com.dorsara.libstream.StreamerGLBuilder;
import com.dorsara.libstream.SurfaceImageBitmap;
import com.dorsara.libstream.VideoConfig;
import com.dorsara.streamer.cameramanager.CameraListHelper;
import com.dorsara.streamer.conditioner.StreamConditionerBase;
import com.dorsara.streamer.settingsutils.AudioSettings;
import com.dorsara.streamer.settingsutils.CameraSettings;
import com.dorsara.streamer.settingsutils.ConcurrentCameraSettings;
import com.dorsara.streamer.settingsutils.LensSettings;
import com.dorsara.streamer.settingsutils.Settings;
import com.dorsara.streamer.log.EventLog;
import com.dorsara.streamer.overlay.OverlayLoader;
import com.dorsara.streamer.overlay.OverlayLoaderListener;
import com.dorsara.streamer.settingsutils.VideoEncoderSettings;
import com.dorsara.streamer.ui.LensSetup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * What the camera screen (MainActivity) and StreamerService build from the settings in the same
 * way: the StreamerGL with its cameras, encoders, lens setup, gain, audio effects, image and web
 * layers; the lens setup the settings hold; a camera option the quick settings changed; the tap
 * locks taken from a capture result.
 */
final class StreamerSetup {
    private static final String TAG = "StreamerSetup";

    final Context mContext;
    /**
     * Read once at construction; the camera list, the concurrent mode and the FocusMode fields
     * that readFocusMode fills all depend on it.
     */
    final boolean mUseCamera2;
    /**
     * The device's cameras for the chosen API. Both the flip list and the concurrent host/guest
     * look-ups search this list.
     */
    final List<CameraInfo> mCameraList;
    /** The keys (CameraListHelper.uuid) of the cameras to flip between, as build chose them. */
    final List<String> mFlipUuids = new ArrayList<>();
    /** the chosen camera, else the first; null without a camera */
    final CameraInfo mActiveCamera;
    /** the stream's encoding, once build() made the streamer */
    VideoConfig mVideoConfig;
    /** the lens setup the streamer started with */
    FocusMode mFocusMode;
    /**
     * The latest overlay load only. setOverlays ignores any loader that is not this one, so
     * replacing or clearing the field drops the results of an earlier load.
     */
    private OverlayLoader mOverlayLoader;

    StreamerSetup(Context context) {
        mContext = context;
        mUseCamera2 = CameraSettings.isUsingCamera2(context);
        mCameraList = CameraRegistry.getCameraList(context, mUseCamera2);
        // May be null when the device lists no camera, in which case build() returns null before
        // touching anything.
        mActiveCamera = CameraSettings.getActiveCameraInfo(context, mCameraList);
    }

    /**
     * The stream's size and frame rate (those of the concurrent session when one is chosen),
     * the encoders, the cameras and the lens setup, all from the settings. AUDIO_ONLY (radio
     * mode) makes no video encoder. Null without a camera or when an encoder can't be made.
     */
    StreamerGL build(Streamer.Listener listener, Surface surface, Streamer.Size surfaceSize, boolean fullView,
                     int videoOrientation, int displayRotation, Streamer.Mode mode) {
        if (mActiveCamera == null) {
            return null;
        }
        // A concurrent session needs Camera2 and a video stream, so the Camera1 API and radio mode
        // always force it OFF.
        Streamer.ConcurrentCameraMode concurrentMode = mUseCamera2 && mode != Streamer.Mode.AUDIO_ONLY ?
                ConcurrentCameraSettings.mode(mContext) : Streamer.ConcurrentCameraMode.OFF;
        Streamer.Size videoSize;
        float fps;
        if (concurrentMode != Streamer.ConcurrentCameraMode.OFF) {
            videoSize = ConcurrentCameraSettings.videoSize(mContext);
            fps = ConcurrentCameraSettings.fps(mContext);
        } else {
            videoSize = CameraSettings.getVideoSize(mContext, mActiveCamera);
            fps = VideoEncoderSettings.fps(mContext, mActiveCamera);
        }
        // A vertical stream is the camera picture turned upright.
        if (Settings.verticalVideo(mContext, false)) {
            // For example, a 1920x1080 camera size becomes a 1080x1920 stream.
            videoSize = new Streamer.Size(videoSize.height, videoSize.width);
        }
        // Stored for newConditioner(), which reads its bitRate, so that method must only run after
        // a build() that got this far.
        mVideoConfig = VideoEncoderSettings.newVideoConfig(mContext, videoSize, fps);

        // The cameras to flip between: those the camera-select screen chose (physical ones too)
        // and the active camera, else every logical camera.
        Map<String, CameraInfo> cameraMap = CameraListHelper.toMap(mCameraList, true);
        List<CameraConfig> cameras = new ArrayList<>();
        // Cleared first because build() may run again on the same instance and would otherwise
        // keep keys from the previous build.
        mFlipUuids.clear();
        for (String[] ids : CameraSettings.flipCameraIds(mContext)) {
            // ids[0] is the logical id and ids[1] the physical id. A saved camera the device no
            // longer has gives a null map entry, which addCamera skips.
            addCamera(cameras, cameraMap.get(CameraListHelper.uuid(ids[0], ids[1])), ids[0], ids[1]);
        }
        // If none of the saved cameras exist, every logical camera of the list is used, in list
        // order.
        if (cameras.isEmpty()) {
            for (CameraInfo info : mCameraList) {
                addCamera(cameras, info, info.cameraId, null);
            }
        } else if (!mFlipUuids.contains(mActiveCamera.cameraId)) {
            addCamera(cameras, mActiveCamera, mActiveCamera.cameraId, null);
        }
        // A concurrent session runs the video screen's host and guest, when both are cameras here.
        String cameraId = mActiveCamera.cameraId;
        if (concurrentMode != Streamer.ConcurrentCameraMode.OFF) {
            String host = ConcurrentCameraSettings.hostCameraId(mContext);
            String guest = ConcurrentCameraSettings.guestCameraId(mContext);
            CameraInfo hostInfo = CameraListHelper.findById(host, mCameraList);
            CameraInfo guestInfo = CameraListHelper.findById(guest, mCameraList);
            // Both ids must name cameras of this list and differ from each other. Otherwise the
            // flip list and start camera built above stay unchanged.
            if (hostInfo != null && guestInfo != null && !host.equals(guest)) {
                cameras.clear();
                mFlipUuids.clear();
                addCamera(cameras, hostInfo, host, null);
                addCamera(cameras, guestInfo, guest, null);
                // The session starts on the host, which is the first entry of the two-camera list.
                cameraId = host;
            }
        }
        mFocusMode = readFocusMode(mContext, mUseCamera2);

        StreamerGLBuilder builder = new StreamerGLBuilder();
        builder.setContext(mContext);
        builder.setListener(listener);
        AudioConfig audioConfig = AudioSettings.newAudioConfig(mContext);
        if (AudioSettings.microphoneFollowsCamera(mContext)) {
            // The front camera points the microphone towards the user; any other lens facing
            // points it away from the user.
            audioConfig.microphoneDirection = mActiveCamera.lensFacing == CameraCharacteristics.LENS_FACING_FRONT ?
                    MicrophoneDirection.MIC_DIRECTION_TOWARDS_USER : MicrophoneDirection.MIC_DIRECTION_AWAY_FROM_USER;
        }
        builder.setAudioConfig(audioConfig);
        builder.setVideoConfig(mVideoConfig);
        // Derived from both the audio and video configs, so it has to come after both are fixed.
        builder.setMaxBufferItems(Settings.maxBufferItems(mContext, audioConfig, mVideoConfig));
        builder.setNdiPreviewVideoConfig(VideoEncoderSettings.newNdiPreviewVideoConfig(mVideoConfig));
        builder.setRecordVideoConfig(VideoEncoderSettings.newRecordVideoConfig(mContext, mVideoConfig));
        builder.setCamera2(mUseCamera2);
        builder.setConcurrentCameraMode(concurrentMode);
        builder.setCameraConfig(cameras);
        builder.setCameraId(cameraId, null);
        builder.setFocusMode(mFocusMode);
        builder.setSurface(surface, surfaceSize);
        builder.setPreviewMode(fullView ? Streamer.PreviewMode.FULL_VIEW : Streamer.PreviewMode.FIT);
        builder.setRotation(videoOrientation, displayRotation);

        // The builder setters above only record values. The streamer is made here, and a null
        // result means an encoder could not be made.
        StreamerGL streamer = builder.build(mode);
        if (streamer == null) {
            return null;
        }
        // Converts decibels to a linear amplitude factor: 0 dB gives 1.0, +6 dB about 2.0, and -20
        // dB gives 0.1.
        streamer.setGain((float) Math.pow(10, AudioSettings.audioGainDb(mContext) / 20));
        for (UUID effect : new UUID[]{AudioEffect.EFFECT_TYPE_AEC, AudioEffect.EFFECT_TYPE_AGC, AudioEffect.EFFECT_TYPE_NS}) {
            if (AudioSettings.audioEffect(mContext, effect)) {
                // Only enabled effects are switched on; a disabled one is left at whatever the
                // streamer starts with.
                streamer.setAudioEffect(effect, true);
            }
        }
        if (mode != Streamer.Mode.AUDIO_ONLY) {
            streamer.setPreviewOverlays(Settings.showPreviewLayers(mContext));
            // The overlay result is posted to the main looper, so layers arrive after build() has
            // returned.
            loadOverlays(streamer, new Handler(mContext.getMainLooper()), false);
            WebView.setWebContentsDebuggingEnabled(Settings.webContentsDebuggingEnabled(mContext));
            // Every web layer stored as active is added by its URL, in the order the query returns
            // them.
            for (WebLayerConfig layer : ObjectBox.get().boxFor(WebLayerConfig.class).query()
                    .equal(WebLayerConfig_.active, true).build().find()) {
                streamer.addWebOverlay(layer.url);
            }
        }
        return streamer;
    }

    /**
     * Adds a camera of this device (none when info is null) to the flip list and its key to
     * mFlipUuids.
     */
    private void addCamera(List<CameraConfig> cameras, CameraInfo info, String cameraId, String physicalCameraId) {
        // This happens when a saved flip camera is missing from the current camera map.
        if (info == null) {
            return;
        }
        CameraConfig config = new CameraConfig();
        config.cameraId = cameraId;
        config.physicalCameraId = physicalCameraId;
        config.videoSize = CameraSettings.getVideoSize(mContext, info);
        config.fpsRange = CameraSettings.getFpsRange(mContext, info);
        cameras.add(config);
        // The key is the bare id when physicalCameraId is null, so the active-camera check in
        // build() can match it.
        mFlipUuids.add(CameraListHelper.uuid(cameraId, physicalCameraId));
    }

    /**
     * The conditioner of the adaptive-bitrate mode, or null when the mode is off; with adaptive
     * fps on it moves the active camera's frame-rate range as well.
     */
    StreamConditionerBase newConditioner() {
        // A null return means adaptive bitrate is off, and callers must handle that.
        StreamConditionerBase conditioner = StreamConditionerBase.newConditioner(
                Settings.adaptiveBitrate(mContext), mVideoConfig.bitRate);
        if (conditioner != null && Settings.adaptiveFps(mContext)) {
            // These are the active camera's ranges, even in a concurrent session that runs on the
            // host camera.
            conditioner.setFpsRanges(mActiveCamera.fpsRanges);
        }
        return conditioner;
    }

    /**
     * Loads the active image layers (those of the pause list when paused) on the loader's thread,
     * then hands them to the streamer on the handler's thread; a newer load, or cancelOverlays(),
     * drops the one before.
     */
    void loadOverlays(final StreamerGL streamer, final Handler handler, boolean paused) {
        // Cancelling first also clears mOverlayLoader. A late completion from the old loader then
        // fails the identity check in setOverlays.
        cancelOverlays();
        final OverlayLoader loader = new OverlayLoader(mContext);
        loader.setListener(new OverlayLoaderListener() {
            @Override
            public void onImageLoaded(String uri) {
            }

            @Override
            public void onLoadError(String uri, String message) {
                EventLog.Logd(TAG, "Layer " + uri + ": " + message);
            }

            @Override
            public void onImageLoadComplete(OverlayLoader loader) {
                // The listener runs on the loader's thread. Posting moves the streamer call onto
                // the handler's thread.
                handler.post(() -> setOverlays(streamer, loader));
            }
        });
        mOverlayLoader = loader;
        // A null id list loads the active layers; when paused, the ids saved for the pause list
        // are loaded instead.
        loader.loadIds(paused ? Settings.pauseOverlays(mContext) : null);
    }

    void cancelOverlays() {
        if (mOverlayLoader != null) {
            mOverlayLoader.cancel(true);
            mOverlayLoader = null;
        }
    }

    /**
     * Each layer placed as the settings say: displaySize is its share of the frame (0 keeps its
     * own size), displayPosX/Y put it from the left/top edge (0) to the right/bottom edge (1).
     */
    private void setOverlays(StreamerGL streamer, OverlayLoader loader) {
        // Runs on the handler's thread after the load has finished. A loader that was replaced or
        // cancelled in the meantime is ignored here.
        if (loader != mOverlayLoader) {
            return;
        }
        List<SurfaceImageBitmap> overlays = new ArrayList<>();
        for (OverlayLoader.Overlay overlay : loader.getLoaded()) {
            SurfaceImageBitmap image = new SurfaceImageBitmap();
            image.setImage(overlay.bitmap);
            if (overlay.layer.displaySize > 0) {
                // For example, a displaySize of 0.25 asks for a quarter of the frame in SCREEN_FIT
                // mode.
                image.setSize(overlay.layer.displaySize, StreamerGLBuilder.OverlayScale.ScaleMode.SCREEN_FIT);
            } else {
                // Scale 1 together with KEEP_ORIGIN_SIZE draws the bitmap at its own pixel size.
                image.setSize(1f, StreamerGLBuilder.OverlayScale.ScaleMode.KEEP_ORIGIN_SIZE);
            }
            // Normalized coordinates: (0,0) puts the layer at the top-left corner and (1,1) at the
            // bottom-right.
            image.setPos(overlay.layer.displayPosX, overlay.layer.displayPosY,
                    StreamerGLBuilder.OverlayScale.PosMode.NORMALIZED);
            overlays.add(image);
        }
        // Replaces the streamer's whole image layer set, so a load with no images clears the
        // layers.
        streamer.setOverlays(overlays);
    }

    /**
     * The web layer with this id (as the quick settings give it) shown over the video, or no more.
     */
    static void setWebLayer(StreamerGL streamer, String layerId, boolean enable) {
        // The id arrives as a string and is parsed as the numeric ObjectBox id of the stored web
        // layer.
        WebLayerConfig layer = ObjectBox.get().boxFor(WebLayerConfig.class).get(Long.parseLong(layerId));
        // A layer deleted since the quick settings listed it changes nothing.
        if (layer == null) {
            return;
        }
        if (enable) {
            streamer.addWebOverlay(layer.url);
        } else {
            streamer.removeWebOverlay(layer.url);
        }
    }

    /**
     * The quick settings saved a camera option (key, as the preference); it goes into the live
     * lens setup, which focus() then applies. Other keys leave it alone.
     */
    static void applyCameraOption(Context context, String key, FocusMode live, boolean useCamera2) {
        // The whole lens setup is re-read from the preferences, but only the fields that belong to
        // the changed key are copied across.
        FocusMode stored = readFocusMode(context, useCamera2);
        if (key.equals(context.getString(R.string.exposure_compensation_key))) {
            live.exposureCompensation = stored.exposureCompensation;
        } else if (key.equals(context.getString(R.string.awb_mode_key)) || key.equals(context.getString(R.string.color_temperature_factor))) {
            // Both the Camera2 fields and the Camera1 (…16) fields are copied; readFocusMode
            // filled only the set that belongs to useCamera2.
            live.awbMode = stored.awbMode;
            live.colorCorrectionGains = stored.colorCorrectionGains;
            live.awbMode16 = stored.awbMode16;
        } else if (key.equals(context.getString(R.string.antibanding_mode_key))) {
            live.antibandingMode = stored.antibandingMode;
            live.antibandingMode16 = stored.antibandingMode16;
        } else if (key.equals(context.getString(R.string.focus_mode_key))) {
            live.focusMode = stored.focusMode;
            live.focusDistance = stored.focusDistance;
            live.focusMode16 = stored.focusMode16;
        }
    }

    /**
     * The locks of lensSetup fix what the streamer's next capture result shows, told on handler's
     * thread (a released streamer applies nothing).
     */
    static void lockOnNextCapture(final StreamerGL streamer, final Handler handler, final LensSetup lensSetup) {
        // Every capture result on the handler's thread passes through applyLock; once no lock
        // remains, results are checked and then ignored.
        streamer.setFocusLockListener(new StreamerGL.FocusLockListener() {
            @Override
            public Handler getHandler() {
                return handler;
            }

            @Override
            public void onCaptureCompleted(TotalCaptureResult result) {
                // The locked values are written into the streamer's own FocusMode, and focus()
                // then sends them to the camera.
                if (applyLock(lensSetup, streamer.getFocusMode(), result)) {
                    streamer.focus();
                }
            }
        });
    }

    /**
     * The locks of lensSetup fix what the capture result shows (focus distance, exposure, white
     * balance gains) in focusMode; false when nothing is locked any more.
     */
    private static boolean applyLock(LensSetup lensSetup, FocusMode focusMode, TotalCaptureResult result) {
        // Returning false here keeps focus() from being called again on every frame while no lock
        // is held.
        if (!lensSetup.hasActiveLock()) {
            return false;
        }
        Float distance = result.get(CaptureResult.LENS_FOCUS_DISTANCE);
        // Each lock applies only when the result carries its value, so a missing key leaves that
        // part of the lens setup untouched.
        if (lensSetup.focusLocked && distance != null) {
            focusMode.focusMode = CameraMetadata.CONTROL_AF_MODE_OFF;
            focusMode.focusDistance = distance;
        }
        Integer sensitivity = result.get(CaptureResult.SENSOR_SENSITIVITY);
        Long exposureTime = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
        Long frameDuration = result.get(CaptureResult.SENSOR_FRAME_DURATION);
        if (lensSetup.exposureLocked && sensitivity != null && exposureTime != null) {
            focusMode.aeMode = CameraMetadata.CONTROL_AE_MODE_OFF;
            focusMode.sensorSensitivity = sensitivity;
            focusMode.sensorExposureTime = exposureTime;
            // A missing frame duration is stored as 0.
            focusMode.sensorFrameDuration = frameDuration != null ? frameDuration : 0;
        }
        RggbChannelVector gains = result.get(CaptureResult.COLOR_CORRECTION_GAINS);
        if (lensSetup.wbLocked && gains != null) {
            focusMode.awbMode = CameraMetadata.CONTROL_AWB_MODE_OFF;
            focusMode.colorCorrectionGains = gains;
        }
        // True whenever any lock is active, even if the result carried none of the values.
        return true;
    }

    /**
     * The lens setup the settings hold: focus (continuous or infinity), exposure compensation,
     * white balance (with the colour temperature factor when it is off) and antibanding, in the
     * chosen camera API's values.
     */
    static FocusMode readFocusMode(Context context, boolean useCamera2) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        FocusMode focusMode = new FocusMode();
        // The preferences hold numbers as strings, so a missing or non-numeric value falls back to
        // its default through parseInt.
        focusMode.exposureCompensation = parseInt(preferences.getString(
                context.getString(R.string.exposure_compensation_key), null), 0);
        int awb = parseInt(preferences.getString(context.getString(R.string.awb_mode_key), null),
                CameraMetadata.CONTROL_AWB_MODE_AUTO);
        int antibanding = parseInt(preferences.getString(context.getString(R.string.antibanding_mode_key), null),
                CameraMetadata.CONTROL_AE_ANTIBANDING_MODE_AUTO);
        // Any focus value other than the infinity string, including no value at all, means
        // continuous video focus.
        boolean infinity = context.getString(R.string.focus_mode_infinity).equals(
                preferences.getString(context.getString(R.string.focus_mode_key), null));
        if (useCamera2) {
            focusMode.focusMode = infinity ?
                    CameraMetadata.CONTROL_AF_MODE_OFF : CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO;
            // The stored white-balance value is mapped to a Camera2 constant, and unknown values
            // fall back to auto.
            focusMode.awbMode = LensSettings.AWB_MAP_21.getOrDefault(awb, CameraMetadata.CONTROL_AWB_MODE_AUTO);
            if (focusMode.awbMode == CameraMetadata.CONTROL_AWB_MODE_OFF) {
                // Manual gains are set only when white balance is off, so auto modes keep the
                // camera's own gains.
                focusMode.colorCorrectionGains = colorCorrectionGains(colorTemperatureFactor(context));
            }
            focusMode.antibandingMode = LensSettings.ANTIBANDING_MAP_21.getOrDefault(antibanding,
                    CameraMetadata.CONTROL_AE_ANTIBANDING_MODE_AUTO);
            // The video screen stores the Camera2 values themselves; -1 leaves the camera's own.
            focusMode.videoStabilizationMode = parseInt(preferences.getString(
                    context.getString(R.string.video_stabilization_mode_key), null), -1);
            focusMode.opticalStabilizationMode = parseInt(preferences.getString(
                    context.getString(R.string.optical_stabilization_mode_key), null), -1);
            focusMode.noiseReductionMode = parseInt(preferences.getString(
                    context.getString(R.string.noise_reduction_mode_key), null), -1);
        } else {
            // The Camera1 branch fills only the …16 fields and leaves the Camera2 fields at their
            // FocusMode defaults.
            focusMode.focusMode16 = infinity ?
                    Camera.Parameters.FOCUS_MODE_INFINITY : Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
            focusMode.awbMode16 = LensSettings.AWB_MAP_16.getOrDefault(awb, Camera.Parameters.WHITE_BALANCE_AUTO);
            focusMode.antibandingMode16 = LensSettings.ANTIBANDING_MAP_16.getOrDefault(antibanding,
                    Camera.Parameters.ANTIBANDING_AUTO);
        }
        return focusMode;
    }

    static int colorTemperatureFactor(Context context) {
        // The saved value wins. Without one, the resource default is used, and 50 applies only if
        // that resource is not a number.
        return parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString(
                context.getString(R.string.color_temperature_factor), null),
                parseInt(context.getString(R.string.color_temperature_factor_default), 50));
    }

    /**
     * Factor 0 (for warm light) gives blue three times the gain of red, 100 (cold light) the
     * other way round, 50 equal gains.
     */
    private static RggbChannelVector colorCorrectionGains(int factor) {
        // The factor is clamped to 0–100 first, so 150 acts as 100 and -5 acts as 0.
        float t = Math.max(0, Math.min(100, factor)) / 100f;
        // Red gain rises from 1 to 3 and blue falls from 3 to 1. For example, factor 25 gives
        // t=0.25, red 1.5 and blue 2.5; both green channels stay 1.
        return new RggbChannelVector(1 + 2 * t, 1, 1, 3 - 2 * t);
    }

    private static int parseInt(String value, int defaultValue) {
        try {
            // A null value or a non-numeric string both return the default, so this method never
            // throws.
            return value != null ? Integer.parseInt(value) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
