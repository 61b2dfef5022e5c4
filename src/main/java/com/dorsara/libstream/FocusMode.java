package com.dorsara.libstream;

import android.hardware.Camera;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.params.RggbChannelVector;

/**
 * Lens setup applied to each capture request: focus, exposure, white balance, antibanding,
 * stabilisation and noise reduction. A Camera2 mode of -1 leaves that control as the request
 * template has it. The *16 fields are the Camera1 (android.hardware.Camera) parameter values.
 */
public class FocusMode {
    public int aeMode = CameraMetadata.CONTROL_AE_MODE_ON;
    public int awbMode = CameraMetadata.CONTROL_AWB_MODE_AUTO;
    public int focusMode = CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO;
    public int antibandingMode = CameraMetadata.CONTROL_AE_ANTIBANDING_MODE_AUTO;
    public int noiseReductionMode = -1;
    public int opticalStabilizationMode = -1;
    public int videoStabilizationMode = -1;

    public int exposureCompensation;
    public int sensorSensitivity;
    public long sensorExposureTime;
    public long sensorFrameDuration;

    /** Diopters, used with focusMode CONTROL_AF_MODE_OFF; 0 is infinity. */
    public float focusDistance;
    /** Used with awbMode CONTROL_AWB_MODE_OFF; null leaves the gains alone. */
    public RggbChannelVector colorCorrectionGains;

    public String focusMode16 = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
    public String awbMode16 = Camera.Parameters.WHITE_BALANCE_AUTO;
    public String antibandingMode16 = Camera.Parameters.ANTIBANDING_AUTO;

    public FocusMode() {
    }

    public FocusMode(FocusMode other) {
        aeMode = other.aeMode;
        awbMode = other.awbMode;
        focusMode = other.focusMode;
        antibandingMode = other.antibandingMode;
        noiseReductionMode = other.noiseReductionMode;
        opticalStabilizationMode = other.opticalStabilizationMode;
        videoStabilizationMode = other.videoStabilizationMode;
        exposureCompensation = other.exposureCompensation;
        sensorSensitivity = other.sensorSensitivity;
        sensorExposureTime = other.sensorExposureTime;
        sensorFrameDuration = other.sensorFrameDuration;
        focusDistance = other.focusDistance;
        // RggbChannelVector is immutable, so it can be shared.
        colorCorrectionGains = other.colorCorrectionGains;
        focusMode16 = other.focusMode16;
        awbMode16 = other.awbMode16;
        antibandingMode16 = other.antibandingMode16;
    }
}
