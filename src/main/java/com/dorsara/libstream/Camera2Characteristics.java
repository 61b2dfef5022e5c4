/*
 * Caches a camera's capability lists from CameraCharacteristics and uses them to fill a
 * CaptureRequest.Builder from a FocusMode, an fps range and a flash mode. readCharacteristics has
 * to run before prepareCaptureRequest, because prepareCaptureRequest reads only the cached fields.
 * Each mode passes through setControlMode, which sets the requested value if the camera lists it,
 * otherwise the given fallback if that one is listed, otherwise nothing. Manual extras such as
 * exposure time, focus distance or color gains are added only when the requested mode itself was
 * accepted.
 */
package com.dorsara.libstream;

import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.util.Range;

/**
 * This class encapsulates logic for reading and applying available CaptureRequest properties.
 */
public class Camera2Characteristics {
    private static final String TAG = "Camera2Characteristics";
    private boolean mLensFacingBack;
    private boolean mFlashAvailable;
    private int[] mAvailAntibandingModes;
    private int[] mAvailFocusModes;
    private int[] mAvailAwbModes;
    private int[] mAvailVideoStabilizationModes;
    private int[] mAvailOpticalStabilizationModes;
    private int[] mAvailNoiseReductionModes;
    private int[] mAvailAutoexposureModes;
    private Range<Integer> mAeRange;
    private Range<Integer>[] mAvailFpsRanges;
    private float mMaxZoom = 1.f;
    private Rect mSensor; /* active pixel array of the camera sensor */
    private String mUuid; /* camera uuid */

    /**
     * Copies each capability into its field once; the uuid is stored as given, and the zoom
     * default of 1 is replaced by the camera's reported maximum.
     */
    void readCharacteristics(CameraCharacteristics cc, String uuid) {
        // Any facing other than front, external included, counts as back.
        mLensFacingBack = (cc.get(CameraCharacteristics.LENS_FACING)
                != CameraCharacteristics.LENS_FACING_FRONT);

        mFlashAvailable = cc.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        mAvailFocusModes = cc.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        mAvailAwbModes = cc.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES);
        mAvailAntibandingModes = cc.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_ANTIBANDING_MODES);
        mAvailVideoStabilizationModes = cc.get(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES);
        mAvailOpticalStabilizationModes = cc.get(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION);
        mAvailNoiseReductionModes = cc.get(CameraCharacteristics.NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES);
        mAvailAutoexposureModes = cc.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
        mAvailFpsRanges = cc.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        mAeRange = cc.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        mMaxZoom = cc.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        mSensor = cc.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        mUuid = uuid;
    }

    void prepareCaptureRequest(CaptureRequest.Builder builder, FocusMode focusMode,
                               Streamer.FpsRange fpsRange, int flashMode) {
        setAutoexposureMode(builder, focusMode);
        setFocusMode(builder, focusMode);
        setAwbMode(builder, focusMode);
        setAntibandingMode(builder, focusMode);
        setVideoStabilizationMode(builder, focusMode);
        setOpticalStabilizationMode(builder, focusMode);
        setNoiseReductionMode(builder, focusMode);
        setExposureCompensation(builder, focusMode);
        // The target fps range is set only when both bounds exactly match an entry in the camera's
        // list. For example, 30..30 against {15..30, 30..30} sets 30..30, while 24..30 against the
        // same list leaves the builder's range as it was.
        if (fpsRange != null) {
            Range<Integer> range = new Range<>(fpsRange.fpsMin, fpsRange.fpsMax);
            Range<Integer>[] ranges = getAvailFpsRanges();
            for (Range<Integer> r: ranges) {
                if (r.equals(range)) {
                    builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, range);
                }
            }
        }
        // Without a flash unit the requested mode is replaced by FLASH_MODE_OFF, so the request
        // never asks for a flash the camera lacks.
        if (!isFlashAvailable()) {
            flashMode = CameraMetadata.FLASH_MODE_OFF;
        }
        builder.set(CaptureRequest.FLASH_MODE, flashMode);
    }

    private void setAutoexposureMode(CaptureRequest.Builder builder, FocusMode focusMode) {
        boolean supported = setControlMode(builder, CaptureRequest.CONTROL_AE_MODE, focusMode.aeMode,
                CameraMetadata.CONTROL_AE_MODE_ON, mAvailAutoexposureModes, "autoexposure_mode");
        // Manual exposure time, frame duration and sensitivity are set only when AE_MODE_OFF was
        // both requested and listed. If the camera fell back to AE_MODE_ON, these values are not
        // applied.
        if (supported && focusMode.aeMode == CameraMetadata.CONTROL_AE_MODE_OFF) {
            builder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, focusMode.sensorExposureTime);
            builder.set(CaptureRequest.SENSOR_FRAME_DURATION, focusMode.sensorFrameDuration);
            builder.set(CaptureRequest.SENSOR_SENSITIVITY, focusMode.sensorSensitivity);
        }
    }

    private void setFocusMode(CaptureRequest.Builder builder, FocusMode focusMode) {
        boolean supported = setControlMode(builder, CaptureRequest.CONTROL_AF_MODE, focusMode.focusMode,
                CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO, mAvailFocusModes, "focus_mode");
        // Focus distance is applied only for an accepted AF_MODE_OFF; when that mode is not
        // listed, continuous video focus is used instead and no distance is set.
        if (supported && focusMode.focusMode == CameraMetadata.CONTROL_AF_MODE_OFF) {
            builder.set(CaptureRequest.LENS_FOCUS_DISTANCE, focusMode.focusDistance);
        }
    }

    private void setAwbMode(CaptureRequest.Builder builder, FocusMode focusMode) {
        boolean supported = setControlMode(builder, CaptureRequest.CONTROL_AWB_MODE, focusMode.awbMode,
            CaptureRequest.CONTROL_AWB_MODE_AUTO, mAvailAwbModes, "awb_mode");
        // Besides an accepted AWB_MODE_OFF, the color correction gains must be present in the
        // FocusMode, since a null value is not passed to the builder.
        if (supported && focusMode.awbMode == CameraMetadata.CONTROL_AWB_MODE_OFF && focusMode.colorCorrectionGains != null) {
            builder.set(CaptureRequest.COLOR_CORRECTION_GAINS, focusMode.colorCorrectionGains);
        }
    }

    private void setAntibandingMode(CaptureRequest.Builder builder, FocusMode focusMode) {
        setControlMode(builder, CaptureRequest.CONTROL_AE_ANTIBANDING_MODE, focusMode.antibandingMode,
                CaptureRequest.CONTROL_AE_ANTIBANDING_MODE_OFF, mAvailAntibandingModes, "antibanding_mode");
    }

    private void setVideoStabilizationMode(CaptureRequest.Builder builder, FocusMode focusMode) {
        setControlMode(builder, CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, focusMode.videoStabilizationMode,
                CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF, mAvailVideoStabilizationModes,
                "video_stabilization_mode");
    }

    private void setOpticalStabilizationMode(CaptureRequest.Builder builder, FocusMode focusMode) {
        setControlMode(builder, CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, focusMode.opticalStabilizationMode,
                CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_OFF, mAvailOpticalStabilizationModes,
                "optical_stabilization_mode");
    }

    private void setNoiseReductionMode(CaptureRequest.Builder builder, FocusMode focusMode) {
        setControlMode(builder, CaptureRequest.NOISE_REDUCTION_MODE, focusMode.noiseReductionMode,
                CaptureRequest.NOISE_REDUCTION_MODE_OFF, mAvailNoiseReductionModes,
                "noise_reduction_mode");
    }

    private void setExposureCompensation(CaptureRequest.Builder builder, FocusMode focusMode) {
        // Compensation is skipped entirely when the camera reported no range.
        if(mAeRange != null) {
            int value = focusMode.exposureCompensation;
            // Clamps the request into the camera's range; with -12..12, a request of 20 becomes 12
            // and -15 becomes -12.
            if (value < mAeRange.getLower()) value = mAeRange.getLower();
            if (value > mAeRange.getUpper()) value = mAeRange.getUpper();
            builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, value);
        }
    }

    /**
     * Sets the requested value if it is available, otherwise falls back to defValue if that one is.
     * Returns true only if the requested value itself is available.
     */
    private boolean setControlMode(CaptureRequest.Builder builder, CaptureRequest.Key<Integer> key,
                                   int value, int defValue, int[] available, String name) {
        // A value of -1 leaves the key unset and reports the mode as unsupported, so callers also
        // skip their manual extras.
        if (value == -1) {
            return false;
        }
        boolean isSupported = false;
        boolean canSet = false;
        if (available != null) {
            for (int m : available) {
                if (m == value) {
                    isSupported = true;
                    break;
                }
            }
            canSet = isSupported;
            // Example: requesting 5 with fallback 1 and available {0, 1, 2} sets the key to 1 and
            // returns false.
            if (!isSupported) {
                value = defValue;
                for (int m : available) {
                    if (m == defValue) {
                        canSet = true;
                        break;
                    }
                }
            }
        }
        // With a null list neither value is set and false is returned; with a listed value the key
        // is set and true is returned.
        if (canSet) {
            builder.set(key, value);
        }
        return isSupported;
    }

    Rect getSensor() {
        return mSensor;
    }

    float getMaxZoom() {
        return mMaxZoom;
    }

    Range<Integer>[] getAvailFpsRanges() {
        return mAvailFpsRanges;
    }

    boolean isFlashAvailable() {
        return mFlashAvailable;
    }

    boolean isLensFacingBack() {
        return mLensFacingBack;
    }
}
