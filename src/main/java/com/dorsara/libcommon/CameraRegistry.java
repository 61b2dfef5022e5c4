/*
 * Builds one CameraInfo per camera. With camera2 set it reads CameraManager characteristics;
 * otherwise it opens each legacy camera in turn to read its parameters. camera2Info recurses once
 * into the physical cameras of a logical camera, while camera1Info must open and release the
 * device. Any failure while listing stops the list early and is only logged, so callers get
 * whatever was gathered up to that point.
 */
package com.dorsara.libcommon;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.util.Log;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.util.SizeF;

import com.dorsara.libstream.Streamer;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the device's cameras, from CameraManager (Camera2) or from android.hardware.Camera.
 */
public final class CameraRegistry {
    private static final String TAG = "CameraRegistry";

    private CameraRegistry() {
    }

    /**
     * Never null; empty when no camera can be read.
     */
    public static List<CameraInfo> getCameraList(Context context, boolean camera2) {
        // Filled in place, so entries added before an exception are still returned.
        List<CameraInfo> list = new ArrayList<>();
        try {
            if (camera2) {
                CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
                if (manager != null) {
                    // One characteristics failure ends this loop, so the cameras after it are not
                    // listed.
                    for (String id : manager.getCameraIdList()) {
                        list.add(camera2Info(manager, id, true));
                    }
                }
            } else {
                // Legacy camera ids are the indexes 0 to getNumberOfCameras()-1, written as
                // strings.
                for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                    CameraInfo info = camera1Info(i);
                    if (info != null) {
                        list.add(info);
                    }
                }
            }
        } catch (CameraAccessException | RuntimeException e) {
            Log.e(TAG, "Unable to list cameras: " + e);
        }
        return list;
    }

    /**
     * withPhysical is false on the recursive call, so a physical camera's own physical ids are
     * never read and recursion stops after one level.
     */
    private static CameraInfo camera2Info(CameraManager manager, String id, boolean withPhysical) throws CameraAccessException {
        CameraCharacteristics cc = manager.getCameraCharacteristics(id);
        CameraInfo info = new CameraInfo(id);
        Integer facing = cc.get(CameraCharacteristics.LENS_FACING);
        // A camera that reports no facing is recorded as external (2).
        info.lensFacing = facing != null ? facing : CameraCharacteristics.LENS_FACING_EXTERNAL;

        StreamConfigurationMap map = cc.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        if (map != null) {
            // Sizes come from the SurfaceTexture output list, and a missing map leaves recordSizes
            // empty.
            Size[] sizes = map.getOutputSizes(SurfaceTexture.class);
            if (sizes != null) {
                for (Size size : sizes) {
                    info.recordSizes.add(new Streamer.Size(size.getWidth(), size.getHeight()));
                }
            }
        }
        // Camera2 reports these ranges in whole frames per second, for example [15, 30].
        Range<Integer>[] ranges = cc.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        if (ranges != null) {
            for (Range<Integer> range : ranges) {
                info.fpsRanges.add(new Streamer.FpsRange(range.getLower(), range.getUpper()));
            }
        }
        Range<Integer> exposure = cc.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        Rational step = cc.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
        // Both the range and the step are needed; without either, exposure stays at 0 to 0 with a
        // step of 0.
        if (exposure != null && step != null) {
            info.minExposure = exposure.getLower();
            info.maxExposure = exposure.getUpper();
            info.exposureStep = step.floatValue();
        }
        Float focus = cc.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
        // A missing value reads as 0, which CameraInfo treats as fixed focus.
        info.minimumFocusDistance = focus != null ? focus : 0;
        Boolean flash = cc.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        info.isTorchSupported = flash != null && flash;
        Float zoom = cc.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        // A missing value, or one of 1 or below, gives 1, and the next line then marks zoom as
        // unsupported.
        info.maxZoom = zoom != null && zoom > 1 ? zoom : 1;
        info.isZoomSupported = info.maxZoom > 1;

        // Horizontal angle of view from the sensor width and the shortest focal length.
        SizeF sensor = cc.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        float[] focalLengths = cc.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
        if (sensor != null && focalLengths != null && focalLengths.length > 0 && focalLengths[0] > 0) {
            // fov = 2·atan(w / 2f) in degrees, using the first listed focal length. For example, a
            // 6.4 mm wide sensor with f = 4.0 mm gives 2·atan(0.8) ≈ 77.3°. Without these values
            // fov stays 0.
            info.fov = (float) Math.toDegrees(2 * Math.atan(sensor.getWidth() / (2 * focalLengths[0])));
        }

        // getPhysicalCameraIds exists only from API 28, so on older devices physicalCameras stays
        // empty.
        if (withPhysical && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            for (String physicalId : cc.getPhysicalCameraIds()) {
                info.physicalCameras.add(camera2Info(manager, physicalId, false));
            }
        }
        return info;
    }

    private static CameraInfo camera1Info(int index) {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(index, cameraInfo);
        // The legacy index also serves as the id string.
        CameraInfo info = new CameraInfo(Integer.toString(index));
        // Any camera that is not front-facing is recorded as back, so external cameras are not
        // told apart on this path.
        info.lensFacing = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ?
                CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;
        Camera camera = null;
        try {
            // Opening can throw, for example when the camera is in use. The catch then returns
            // info with only the id and facing set.
            camera = Camera.open(index);
            Camera.Parameters params = camera.getParameters();
            // A null here means the device has no separate video sizes, so the preview sizes are
            // used instead.
            List<Camera.Size> sizes = params.getSupportedVideoSizes();
            if (sizes == null) {
                sizes = params.getSupportedPreviewSizes();
            }
            if (sizes != null) {
                for (Camera.Size size : sizes) {
                    info.recordSizes.add(new Streamer.Size(size.width, size.height));
                }
            }
            // Legacy ranges are scaled by 1000, so [15000, 30000] means 15 to 30 fps.
            List<int[]> ranges = params.getSupportedPreviewFpsRange();
            if (ranges != null) {
                for (int[] range : ranges) {
                    info.fpsRanges.add(new Streamer.FpsRange(
                            range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX],
                            range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]));
                }
            }
            info.minExposure = params.getMinExposureCompensation();
            info.maxExposure = params.getMaxExposureCompensation();
            info.exposureStep = params.getExposureCompensationStep();
            List<String> flashModes = params.getSupportedFlashModes();
            info.isTorchSupported = flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH);
            info.isZoomSupported = params.isZoomSupported();
            List<Integer> ratios = params.getZoomRatios();
            if (info.isZoomSupported && ratios != null && !ratios.isEmpty()) {
                // Zoom ratios are percentages in ascending order, so the last one is the maximum:
                // 400 gives 4.0.
                info.maxZoom = ratios.get(ratios.size() - 1) / 100.0f;
            }
            info.fov = params.getHorizontalViewAngle();
            List<String> focusModes = params.getSupportedFocusModes();
            // Camera gives no focus distance range; a camera that can focus is marked by a
            // non-zero minimum distance.
            info.minimumFocusDistance = focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO) ? 10 : 0;
        } catch (RuntimeException e) {
            Log.e(TAG, "Unable to open camera " + index + ": " + e);
        } finally {
            // Release happens in finally so the device is freed even when reading parameters
            // throws.
            if (camera != null) {
                camera.release();
            }
        }
        // Returned even after a failure, so every index gets an entry.
        return info;
    }
}
