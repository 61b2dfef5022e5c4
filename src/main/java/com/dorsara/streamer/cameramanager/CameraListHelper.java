/*
 * Builds the string keys that identify logical and physical cameras and looks cameras up in a
 * list. toMap keys every logical camera, and optionally its physical cameras, with uuid().
 * findById searches logical cameras only.
 */
package com.dorsara.streamer.cameramanager;

import com.dorsara.libcommon.CameraInfo;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keys and look-ups for camera lists. A camera's key is its id, and a physical camera's key is
 * "logicalId:physicalId".
 */
public final class CameraListHelper {

    private CameraListHelper() {
    }

    public static String uuid(String cameraId, String physicalId) {
        // An empty physical id counts as none; for example, uuid("0", "") gives "0", while
        // uuid("0", "2") gives "0:2".
        if (physicalId == null || physicalId.isEmpty()) {
            return cameraId;
        }
        return cameraId + ":" + physicalId;
    }

    /**
     * Every camera by its key, in list order, each followed by its physical cameras when
     * includePhysical is set.
     */
    public static Map<String, CameraInfo> toMap(List<CameraInfo> cameraList, boolean includePhysical) {
        // A LinkedHashMap keeps insertion order. A repeated key replaces the value but keeps the
        // position it first had.
        Map<String, CameraInfo> map = new LinkedHashMap<>();
        for (CameraInfo info : cameraList) {
            map.put(uuid(info.cameraId, null), info);
            if (includePhysical) {
                for (CameraInfo physical : info.physicalCameras) {
                    map.put(uuid(info.cameraId, physical.cameraId), physical);
                }
            }
        }
        return map;
    }

    /**
     * The logical camera with this id, or null.
     */
    public static CameraInfo findById(String cameraId, List<CameraInfo> cameraList) {
        for (CameraInfo info : cameraList) {
            // Physical cameras are not searched, and a null cameraId finds nothing.
            if (info.cameraId.equals(cameraId)) {
                return info;
            }
        }
        return null;
    }
}
