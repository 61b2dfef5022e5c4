/*
 * Holds four lookup tables that turn a stored white-balance or antibanding choice, kept as a
 * Camera2 constant, into the value each camera API takes. The _21 maps serve Camera2, where the
 * key is already the value; the _16 maps give the older Camera API's Parameters strings. All four
 * are built once in the static block, keep their insertion order, and are wrapped unmodifiable so
 * the shared statics can't be altered.
 */
package com.dorsara.streamer.settingsutils;

import android.hardware.Camera;
import android.hardware.camera2.CameraMetadata;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * White balance and antibanding choices: the preference value (the awb_mode_* and
 * antibanding_mode_* strings, which are the Camera2 constants) mapped to each camera API's own
 * value.
 */
public final class LensSettings {

    /**
     * Identity map: a lookup returns its own key, and iterating gives the modes in the order they
     * are put below.
     */
    public static final Map<Integer, Integer> AWB_MAP_21;
    /**
     * Has no entry for CONTROL_AWB_MODE_OFF, so get returns null for that choice and callers on
     * the old API must handle it.
     */
    public static final Map<Integer, String> AWB_MAP_16;
    /**
     * Identity map like AWB_MAP_21, covering off, 50 Hz, 60 Hz and auto.
     */
    public static final Map<Integer, Integer> ANTIBANDING_MAP_21;
    /**
     * Covers the same four keys as ANTIBANDING_MAP_21, so unlike white balance, every antibanding
     * choice has an old-API string.
     */
    public static final Map<Integer, String> ANTIBANDING_MAP_16;

    static {
        // LinkedHashMap keeps the put order for anyone iterating these maps, where a HashMap would
        // order them by hash.
        Map<Integer, Integer> awb21 = new LinkedHashMap<>();
        awb21.put(CameraMetadata.CONTROL_AWB_MODE_OFF, CameraMetadata.CONTROL_AWB_MODE_OFF);
        awb21.put(CameraMetadata.CONTROL_AWB_MODE_AUTO, CameraMetadata.CONTROL_AWB_MODE_AUTO);
        awb21.put(CameraMetadata.CONTROL_AWB_MODE_INCANDESCENT, CameraMetadata.CONTROL_AWB_MODE_INCANDESCENT);
        awb21.put(CameraMetadata.CONTROL_AWB_MODE_FLUORESCENT, CameraMetadata.CONTROL_AWB_MODE_FLUORESCENT);
        awb21.put(CameraMetadata.CONTROL_AWB_MODE_WARM_FLUORESCENT, CameraMetadata.CONTROL_AWB_MODE_WARM_FLUORESCENT);
        awb21.put(CameraMetadata.CONTROL_AWB_MODE_DAYLIGHT, CameraMetadata.CONTROL_AWB_MODE_DAYLIGHT);
        awb21.put(CameraMetadata.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT, CameraMetadata.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT);
        awb21.put(CameraMetadata.CONTROL_AWB_MODE_TWILIGHT, CameraMetadata.CONTROL_AWB_MODE_TWILIGHT);
        awb21.put(CameraMetadata.CONTROL_AWB_MODE_SHADE, CameraMetadata.CONTROL_AWB_MODE_SHADE);
        AWB_MAP_21 = Collections.unmodifiableMap(awb21);

        // Camera has no "off" white balance.
        Map<Integer, String> awb16 = new LinkedHashMap<>();
        awb16.put(CameraMetadata.CONTROL_AWB_MODE_AUTO, Camera.Parameters.WHITE_BALANCE_AUTO);
        awb16.put(CameraMetadata.CONTROL_AWB_MODE_INCANDESCENT, Camera.Parameters.WHITE_BALANCE_INCANDESCENT);
        awb16.put(CameraMetadata.CONTROL_AWB_MODE_FLUORESCENT, Camera.Parameters.WHITE_BALANCE_FLUORESCENT);
        awb16.put(CameraMetadata.CONTROL_AWB_MODE_WARM_FLUORESCENT, Camera.Parameters.WHITE_BALANCE_WARM_FLUORESCENT);
        awb16.put(CameraMetadata.CONTROL_AWB_MODE_DAYLIGHT, Camera.Parameters.WHITE_BALANCE_DAYLIGHT);
        awb16.put(CameraMetadata.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT, Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT);
        awb16.put(CameraMetadata.CONTROL_AWB_MODE_TWILIGHT, Camera.Parameters.WHITE_BALANCE_TWILIGHT);
        awb16.put(CameraMetadata.CONTROL_AWB_MODE_SHADE, Camera.Parameters.WHITE_BALANCE_SHADE);
        AWB_MAP_16 = Collections.unmodifiableMap(awb16);

        Map<Integer, Integer> ab21 = new LinkedHashMap<>();
        ab21.put(CameraMetadata.CONTROL_AE_ANTIBANDING_MODE_OFF, CameraMetadata.CONTROL_AE_ANTIBANDING_MODE_OFF);
        ab21.put(CameraMetadata.CONTROL_AE_ANTIBANDING_MODE_50HZ, CameraMetadata.CONTROL_AE_ANTIBANDING_MODE_50HZ);
        ab21.put(CameraMetadata.CONTROL_AE_ANTIBANDING_MODE_60HZ, CameraMetadata.CONTROL_AE_ANTIBANDING_MODE_60HZ);
        ab21.put(CameraMetadata.CONTROL_AE_ANTIBANDING_MODE_AUTO, CameraMetadata.CONTROL_AE_ANTIBANDING_MODE_AUTO);
        ANTIBANDING_MAP_21 = Collections.unmodifiableMap(ab21);

        Map<Integer, String> ab16 = new LinkedHashMap<>();
        ab16.put(CameraMetadata.CONTROL_AE_ANTIBANDING_MODE_OFF, Camera.Parameters.ANTIBANDING_OFF);
        ab16.put(CameraMetadata.CONTROL_AE_ANTIBANDING_MODE_50HZ, Camera.Parameters.ANTIBANDING_50HZ);
        ab16.put(CameraMetadata.CONTROL_AE_ANTIBANDING_MODE_60HZ, Camera.Parameters.ANTIBANDING_60HZ);
        ab16.put(CameraMetadata.CONTROL_AE_ANTIBANDING_MODE_AUTO, Camera.Parameters.ANTIBANDING_AUTO);
        ANTIBANDING_MAP_16 = Collections.unmodifiableMap(ab16);
    }

    private LensSettings() {
    }
}
