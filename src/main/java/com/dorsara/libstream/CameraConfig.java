/*
 * Holds the camera selection and capture settings chosen for a stream, as plain public fields.
 */
package com.dorsara.libstream;

import java.util.Map;

public class CameraConfig {
    public String cameraId;
    public String physicalCameraId;
    public Streamer.FpsRange fpsRange;
    public Streamer.Size videoSize;

    public boolean applyLetterboxing = true;

    /**
     * Custom camera parameters as key/value pairs.
     */
    public Map<String, String> customCameraParameters;

    /**
     * Only the camera ids, fps range and video size are printed; letterboxing and custom
     * parameters are left out.
     */
    @Override public String toString() {
        return "{cameraId=" + cameraId + ", physicalCameraId=" + physicalCameraId + ", fpsRange=" + fpsRange + ", videoSize=" + videoSize + "}";
    }
}
