/*
 * Keeps one shared map from a camera key built by CameraListHelper.uuid to a LensSetup. init
 * clears the map and adds one entry per camera, passing whether its minimum focus distance is
 * above zero along with the focus mode.
 */
package com.dorsara.streamer.ui;

import com.dorsara.libcommon.CameraInfo;
import com.dorsara.libstream.FocusMode;
import com.dorsara.streamer.cameramanager.CameraListHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SetupHolder {
    private final String TAG = "PopupCameraOptions";
    private final static SetupHolder holder = new SetupHolder();
    private final Map<String, LensSetup> settings = new HashMap<>();

    public SetupHolder() {
    }

    public static SetupHolder getInstance() {
        return holder;
    }

    /**
     * Returns null for a camera with no entry, including any lookup made before init.
     */
    public LensSetup getLensSetup(String cameraId, String physicalCameraId) {
        final String key = CameraListHelper.uuid(cameraId, physicalCameraId);
        return settings.get(key);
    }

    public void init(final List<CameraInfo> cameraInfoList, FocusMode focusMode) {
        final Map<String, CameraInfo> cameraInfoMap =
                CameraListHelper.toMap(cameraInfoList, true);
        settings.clear();
        for (String key : cameraInfoMap.keySet()) {
            CameraInfo info = cameraInfoMap.get(key);
            settings.put(key, new LensSetup(info.minimumFocusDistance > 0.0f, focusMode));
        }
    }
}
