/*
 * Holds the facts gathered about one camera as public fields that CameraRegistry fills in. The
 * list fields start empty, so readers never meet null, and toString gives a one-line summary for
 * logs.
 */
package com.dorsara.libcommon;

import com.dorsara.libstream.Streamer;

import java.util.ArrayList;
import java.util.List;

/**
 * What the app knows of one camera: its id, where it faces, the sizes and frame-rate ranges it
 * records, its exposure, focus, torch and zoom abilities, and the physical cameras behind a
 * logical one (Camera2 only).
 */
public class CameraInfo {
    public String cameraId;
    /** CameraMetadata.LENS_FACING_*: 0 front, 1 back, 2 external */
    public int lensFacing;
    /** horizontal field of view in degrees */
    public float fov;
    /** in diopters; 0 means fixed focus */
    public float minimumFocusDistance;
    public boolean isTorchSupported;
    public boolean isZoomSupported;
    /**
     * Stays 1 when the camera reports no zoom beyond its full field of view.
     */
    public float maxZoom = 1.0f;
    /**
     * Exposure compensation bounds are counted in steps of exposureStep, and all three stay 0 when
     * the camera reports no range.
     */
    public int minExposure;
    public int maxExposure;
    public float exposureStep;
    public List<Streamer.Size> recordSizes = new ArrayList<>();
    /** Camera2 ranges are in frames per second, Camera ranges in frames per 1000 seconds */
    public List<Streamer.FpsRange> fpsRanges = new ArrayList<>();
    /**
     * Filled only for a logical Camera2 camera on Android P or later, and each entry's own
     * physicalCameras list stays empty.
     */
    public List<CameraInfo> physicalCameras = new ArrayList<>();

    public CameraInfo(String cameraId) {
        this.cameraId = cameraId;
    }

    @Override
    public String toString() {
        // Physical cameras appear only as a count, and only when there are any.
        return "{id=" + cameraId + ", lensFacing=" + lensFacing + ", fov=" + fov
                + ", minimumFocusDistance=" + minimumFocusDistance + ", torch=" + isTorchSupported
                + ", maxZoom=" + maxZoom + ", exposure=[" + minExposure + ", " + maxExposure + "] x " + exposureStep
                + ", sizes=" + recordSizes + ", fps=" + fpsRanges
                + (physicalCameras.isEmpty() ? "" : ", physical=" + physicalCameras.size()) + "}";
    }
}
