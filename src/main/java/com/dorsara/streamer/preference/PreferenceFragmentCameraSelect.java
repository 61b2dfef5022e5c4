/*
 * Lets the user pick which logical and physical cameras to include, and stores the choice as a
 * JSON array string in shared preferences. onResume rebuilds the screen from the camera list and
 * checks the entries found in the stored array. onPause reads the checkboxes back and writes them,
 * or removes the setting when none is checked. The two category fields hold the front and back
 * groups between those calls and are cleared after each save. Each checkbox key is itself the JSON
 * object that gets stored, so saving needs no lookup.
 */
package com.dorsara.streamer.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Bundle;
import android.util.Log;

import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.dorsara.libcommon.CameraInfo;
import com.dorsara.libcommon.CameraRegistry;
import com.dorsara.streamer.R;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PreferenceFragmentCameraSelect extends PreferenceFragmentBase {
    /**
     * Set only from loadCameras until the next onPause; putCameras skips a null category.
     */
    private PreferenceCategory mFrontCameras;
    private PreferenceCategory mBackCameras;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.pref_dummy);
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            loadCameras();
        } catch (JSONException ignore) {
            final Context ctx = getCtx();
            if (ctx != null) {
                PreferenceManager.getDefaultSharedPreferences(ctx)
                        .edit()
                        .remove(getString(R.string.sub_cameras_list_key))
                        .apply();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        final Context ctx = getCtx();
        if (ctx == null) {
            return;
        }

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        try {
            final JSONArray jsonArray = new JSONArray();
            // Back cameras are written before front ones.
            putCameras(mBackCameras, jsonArray);
            putCameras(mFrontCameras, jsonArray);
            // An empty array removes the setting instead of storing "[]".
            if (jsonArray.length() > 0) {
                prefs.edit().putString(getString(R.string.sub_cameras_list_key), jsonArray.toString()).apply();
                Log.d("Settings", jsonArray.toString());
            } else {
                prefs.edit().remove(getString(R.string.sub_cameras_list_key)).apply();
                Log.d("Settings", "Don't flip between physical sub-cameras");
            }
        } catch (JSONException ignore) {
            prefs.edit().remove(getString(R.string.sub_cameras_list_key)).apply();
        } finally {
            // Cleared even after an error; until onResume loads again, putCameras has no
            // categories to read.
            mBackCameras = mFrontCameras = null;
        }
    }

    private void loadCameras() throws JSONException {
        final Context ctx = getCtx();
        if (ctx == null) {
            return;
        }

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // Match keys join the logical id and the physical id with no separator; optString gives ""
        // when there is no physical id, so a logical entry matches its bare id. Example:
        // {"id":"0","physical_id":"2"} becomes "02".
        String jsonString = prefs.getString(getString(R.string.sub_cameras_list_key), null);
        Set<String> checkedCameras = new HashSet<>();

        if (jsonString != null) {
            JSONArray jsonArray = new JSONArray(jsonString);
            for (int i = 0; i < jsonArray.length(); ++i) {
                JSONObject json = jsonArray.getJSONObject(i);
                checkedCameras.add(json.getString("id") + json.optString("physical_id"));
            }
        }

        final PreferenceScreen screen = getPreferenceScreen();
        // The screen is rebuilt from scratch on each resume, which drops the earlier checkboxes.
        screen.removeAll();

        mBackCameras = new PreferenceCategory(ctx);
        mBackCameras.setTitle(R.string.sub_cameras_back);
        screen.addPreference(mBackCameras);
        mFrontCameras = new PreferenceCategory(ctx);
        mFrontCameras.setTitle(R.string.sub_cameras_front);
        screen.addPreference(mFrontCameras);

        for (CameraInfo cameraInfo : CameraRegistry.getCameraList(ctx, true)) {
            final PreferenceCategory category;
            // Cameras facing neither front nor back get no entry.
            switch (cameraInfo.lensFacing) {
                case CameraCharacteristics.LENS_FACING_FRONT:
                    category = mFrontCameras;
                    break;
                case CameraCharacteristics.LENS_FACING_BACK:
                    category = mBackCameras;
                    break;
                default:
                    continue;
            }

            CheckBoxPreference logicalCamera = new CheckBoxPreference(ctx);
            // The key holds only the logical id, and putCameras parses and stores this same
            // object.
            logicalCamera.setKey(new JSONObject().put("id", cameraInfo.cameraId).toString());
            logicalCamera.setTitle(getString(R.string.logical_camera_list_item, cameraInfo.cameraId));
            // Not persistent, so the checkboxes write no settings of their own; the JSON array
            // written in onPause is the only storage.
            logicalCamera.setPersistent(false);
            logicalCamera.setChecked(checkedCameras.contains(cameraInfo.cameraId));
            category.addPreference(logicalCamera);

            for (CameraInfo physical : cameraInfo.physicalCameras) {
                CheckBoxPreference checkBox = new CheckBoxPreference(ctx);
                checkBox.setKey(new JSONObject().put("id", cameraInfo.cameraId).put("physical_id", physical.cameraId).toString());
                // The title shows the field of view cut to a whole number.
                checkBox.setTitle(getString(R.string.physical_camera_list_item, (int) physical.fov, cameraInfo.cameraId, physical.cameraId));
                checkBox.setPersistent(false);
                checkBox.setChecked(checkedCameras.contains(cameraInfo.cameraId + physical.cameraId));
                category.addPreference(checkBox);
            }
        }
        screen.addPreference(hintPreference(ctx, "select_cameras_hint", R.string.select_cameras_hint, true));

        // A category with no cameras is hidden.
        mBackCameras.setVisible(mBackCameras.getPreferenceCount() > 0);
        mFrontCameras.setVisible(mFrontCameras.getPreferenceCount() > 0);
    }

    private void putCameras(PreferenceCategory category, JSONArray jsonArray) throws JSONException {
        if (category == null) {
            return;
        }
        for (int i = 0; i < category.getPreferenceCount(); ++i) {
            // The cast holds because loadCameras adds only checkboxes to the categories.
            CheckBoxPreference preference = (CheckBoxPreference) category.getPreference(i);
            if (preference.isChecked()) {
                jsonArray.put(new JSONObject(preference.getKey()));
            }
        }
    }

    @Override
    protected int getTitleRes() {
        return R.string.pref_activity_header_select_cameras;
    }
}
