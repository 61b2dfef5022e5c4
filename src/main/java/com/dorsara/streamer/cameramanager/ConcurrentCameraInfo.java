/*
 * Turns the camera2 sets of camera ids that can be opened together into a table of camera
 * combinations, plus the values a settings form offers for each one.
 * importConcurrentCameraCombinations fills combinations, keyed by a hash string of the sorted ids,
 * and then prepopulateFormFields builds display names, id lists, common fixed FPS and video sizes
 * under the same keys. The public getters read these maps by key, and hashes() returns the keys in
 * the order of combinations. An import that passes the version and null checks first clears all
 * state, and a CameraAccessException leaves everything empty.
 */
package com.dorsara.streamer.cameramanager;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.dorsara.libcommon.CameraInfo;
import com.dorsara.libstream.Streamer;
import com.dorsara.streamer.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

public class ConcurrentCameraInfo {
    private final static String TAG = "ConcurrentCameraInfo";
    /**
     * Holds concurrent cameras information. The structure is defined as follow:<p>
     * Map(Map(cameraId, CameraInfo))<br>
     * Map(concurrent combination hash, Map(cameraId, CameraInfo))
     */
    private final Map<String, Map<String, CameraInfo>> combinations = new TreeMap<>();

    /**
     * Keys in the TreeMap's string order of combinations; hashes() returns this list itself, not a
     * copy.
     */
    private final List<String> entryValues = new ArrayList<>();

    private final Map<String, String> displayNames = new HashMap<>();

    private final Map<String, List<String>> cameraIds = new HashMap<>();

    /**
     * FPS values held as strings, already sorted numerically before conversion.
     */
    private final Map<String, List<String>> fps = new HashMap<>();

    private final Map<String, List<Streamer.Size>> videoSizes = new HashMap<>();

    /**
     * Forms concurrent cameras information into {@link Map}.
     * External cameras are excluded; only combinations of two or more cameras are kept.
     *
     * @see Build.VERSION_CODES#R
     * @param cameraList   is the list of all available cameras.
     */
    public void importConcurrentCameraCombinations(final Context context,
            final List<CameraInfo> cameraList) {
        // getConcurrentCameraIds only exists from Android R, and in this early return the previous
        // state is kept, not cleared.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || cameraList == null) {
            return;
        }
        clear();

        try {
            // Used only to look up CameraInfo by id; ids that are missing from it are dropped from
            // their combination below.
            final Map<String, CameraInfo> cameraMap = CameraListHelper.toMap(cameraList, true);
            final CameraManager cm = (CameraManager) context
                    .getSystemService(Context.CAMERA_SERVICE);
            Set<Set<String>> concurrentCameraIdCombinations = cm.getConcurrentCameraIds();
            for (Set<String> set : concurrentCameraIdCombinations) {
                // Sorting the ids gives the same array order for equal sets, so the same
                // combination always yields the same key; {"2","0"} becomes ["0","2"].
                Set<String> cameraIdCombo = new TreeSet<>(set);
                Map<String, CameraInfo> camMap = new TreeMap<>();
                for (String camId : cameraIdCombo) {
                    CameraInfo cameraInfo = cameraMap.get(camId);
                    // Exclude here unsupported cameras
                    if (cameraInfo != null && /* Exclude external cameras */
                            cameraInfo.lensFacing != CameraCharacteristics.LENS_FACING_EXTERNAL) {
                        camMap.put(camId, cameraInfo);
                    }
                }
                // Sets left with zero or one usable camera after exclusion are dropped, so every
                // stored combination has at least two cameras.
                if (camMap.size() > 1) {
                    // The decimal string of Arrays.hashCode over the sorted ids. For ["0","1"]:
                    // "0" hashes to 48 and "1" to 49, so 31*(31*1+48)+49 = 2498, giving the key
                    // "2498".
                    String key = Integer.toString(Arrays.hashCode(cameraIdCombo.toArray()));
                    combinations.put(key, camMap);
                }
            }
            // The form fields are derived only after every combination has been collected; the
            // dump then logs each key with its display name.
            prepopulateFormFields(context);
            dumpConcurrentCameraCombinations();

        } catch (CameraAccessException e) {
            // Clearing here leaves no partial state, so isSupported() returns false.
            clear();
        }
    }

    /**
     * Tests only. Adds fake concurrent combinations of two, three and three cameras,
     * all sharing the given CameraInfo; camera ids start from 2.
     */
    private void injectFakeCameras(CameraInfo start) {
        // Starting from 1, the groups get ids 2–3, 4–6 and 7–9. All nine entries hold the same
        // object, whose cameraId ends up as "9".
        int camPos = 1;
        camPos = injectFakeCameras(start, camPos, 2);
        camPos = injectFakeCameras(start, camPos, 3);
        injectFakeCameras(start, camPos, 3);
    }

    private int injectFakeCameras(CameraInfo start, int camPos, final int count) {
        TreeSet<String> cameras = new TreeSet<>();
        Map<String, CameraInfo> cameraMap = new TreeMap<>();
        for (int i = 0; i < count; i++) {
            // The pre-increment makes this group start at camPos+1. The returned camPos is the
            // last id used, so the next group continues from there.
            start.cameraId = Integer.toString(++camPos);
            cameras.add(start.cameraId);
            cameraMap.put(start.cameraId, start);
        }
        String key = Integer.toString(Arrays.hashCode(cameras.toArray()));
        combinations.put(key, cameraMap);
        return camPos;
    }

    /**
     * Used as a switch to prepare and fill related fields on UI.
     *
     * @return  true if at least one combination of cameras that can be opened concurrently was found.
     */
    public boolean isSupported() {
        return !combinations.isEmpty();
    }

    public List<String> hashes() {
        return entryValues;
    }

    public String displayName(final String hash) {
        return displayNames.get(hash);
    }

    public List<String> cameraIds(final String hash) {
        return cameraIds.get(hash);
    }

    public List<String> fps(final String hash) {
        return fps.get(hash);
    }

    public List<Streamer.Size> videoSizes(final String hash) {
        return videoSizes.get(hash);
    }

    private void dumpConcurrentCameraCombinations() {
        for (String key : combinations.keySet()) {
            Log.d(TAG, "Concurrent cameras (" + key + ")" + displayNames.get(key));
        }
    }

    /**
     * Fills entries, display names, camera ids, FPS and video sizes for each combination.
     *
     * @param   context is Context
     */
    private void prepopulateFormFields(Context context) {
        // Clearing first keeps repeated imports from appending duplicate keys to entryValues.
        clearFormFields();

        if (!isSupported()) {
            return;
        }

        for (Map.Entry<String, Map<String, CameraInfo>> combination : combinations.entrySet()) {
            final String key = combination.getKey();

            final Map<String, CameraInfo> camMap = combination.getValue();
            if (camMap.size() < 2) {
                continue;
            }

            // camMap is a TreeMap, so its keys are already in string order; ids "0" and "2"
            // display as "0, 2".
            final List<String> camSelectorEntries = new ArrayList<>(camMap.keySet());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                camSelectorEntries.sort(String::compareTo);
            }

            entryValues.add(key);
            displayNames.put(key, TextUtils.join(", ", camSelectorEntries));
            this.cameraIds.put(key, camSelectorEntries);

            // The common FPS set starts as the first camera's fixed rates and keeps only values
            // that every later camera also has. For example, {15, 30} intersected with {30} gives
            // {30}.
            List<Integer> fixedFpsList = new ArrayList<>();
            boolean firstCamera = true;
            /*
             Collect all the possible common fixed FPS for camera combination
             */
            for (CameraInfo cameraInfo : camMap.values()) {
                final List<Integer> cameraFpss = new ArrayList<>();
                for (Streamer.FpsRange fpsRange : cameraInfo.fpsRanges) {
                    // Only ranges whose minimum equals their maximum count as fixed FPS.
                    if (fpsRange.fpsMin == fpsRange.fpsMax) {
                        cameraFpss.add(fpsRange.fpsMax);
                    }
                }
                if (firstCamera) {
                    fixedFpsList.addAll(cameraFpss);
                    firstCamera = false;
                } else {
                    final List<Integer> toRemove = new ArrayList<>();
                    for (Integer val : fixedFpsList) {
                        if (!cameraFpss.contains(val)) {
                            toRemove.add(val);
                        }
                    }
                    fixedFpsList.removeAll(toRemove);
                }
            }
            /*
             * Fall back to the default FPS
             */
            if (fixedFpsList.isEmpty()) {
                // Used when no fixed rate is shared; the resource must parse as an integer or
                // parseInt throws NumberFormatException.
                fixedFpsList.add(Integer.parseInt(context.getString(R.string.default_fps)));
            }
            // Sorting as integers before the string conversion keeps numeric order, so 24, 30, 60
            // rather than the string order "24", "30", "60" by coincidence, or "120" before "24".
            fixedFpsList.sort(Comparator.naturalOrder());

            this.fps.put(key, fixedFpsList.stream().map(String::valueOf).collect(Collectors.toList()));

            final List<Streamer.Size> camVideoSizes = new ArrayList<>();
            // Every combination gets the same two sizes; nothing here reads them from the cameras.
            camVideoSizes.add(new Streamer.Size(1280, 720));
            camVideoSizes.add(new Streamer.Size(1920, 1080));
            videoSizes.put(key, camVideoSizes);
        }
    }

    private void clearFormFields() {
        entryValues.clear();
        displayNames.clear();
        cameraIds.clear();
        fps.clear();
        videoSizes.clear();
    }

    private void clear() {
        // combinations is cleared together with the derived fields, so the keys never point at
        // stale entries.
        combinations.clear();
        clearFormFields();
    }
}
