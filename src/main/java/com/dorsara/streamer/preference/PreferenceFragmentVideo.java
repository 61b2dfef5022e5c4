/*
 * Builds and maintains the video settings screen: it fills the camera, video size, fps range,
 * exposure, codec profile, bitrate mode and concurrent-camera lists from the device's cameras and
 * encoders, and shows or enables entries to match the other settings. onCreatePreferences must run
 * initCameraList before fillRecordSizes and initConcurrentCameras, because those read the shared
 * cameraList; updateAll then refreshes summaries, and the camera key's summary update also builds
 * the fps range and exposure lists for the selected camera. Index-valued list selections are
 * turned into separate stored keys (stream width and height, fps min and max) in updateSummary.
 * Changes arriving through onSharedPreferenceChanged adjust visibility and recompute the
 * recommended bitrate when the bitrate table is on.
 */
package com.dorsara.streamer.preference;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;

import com.dorsara.libcommon.CameraInfo;
import com.dorsara.libcommon.CameraRegistry;
import com.dorsara.libcommon.MediaCodecUtils;
import com.dorsara.libstream.Streamer;
import com.dorsara.streamer.R;
import com.dorsara.streamer.cameramanager.CameraListHelper;
import com.dorsara.streamer.cameramanager.ConcurrentCameraInfo;
import com.dorsara.streamer.settingsutils.CameraSettings;
import com.dorsara.streamer.settingsutils.ConcurrentCameraSettings;
import com.dorsara.streamer.settingsutils.Settings;
import com.dorsara.streamer.settingsutils.VideoEncoderSettings;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NavigableSet;
import java.util.TreeSet;

public final class PreferenceFragmentVideo extends PreferenceFragmentBase {
    /**
     * Set by initCameraList from CameraSettings; it picks which camera list CameraRegistry returns
     * and, when true, lets more than two cameras make the sub-camera entry visible.
     */
    private boolean isUsingCamera2;
    /**
     * Stays null until initCameraList runs; calculateBitrate and initConcurrentCameras return
     * early while it is null, and fillRecordSizes, findCameraInfo and
     * populateConcurrentCamerasSelectors search it.
     */
    private List<CameraInfo> cameraList;
    /**
     * Holds the concurrent camera combinations imported in initConcurrentCameras; the set, camera,
     * fps and size lists all look up their data here by set hash.
     */
    private final ConcurrentCameraInfo concurrentCameras = new ConcurrentCameraInfo();
    /**
     * Union of every camera's record sizes, largest first, possibly narrowed to what the AVC
     * encoder accepts; the video size list stores positions in this list, so updateSummary relies
     * on it being unchanged since initVideoSize ran.
     */
    private final List<Streamer.Size> recordSizes = new ArrayList<>();

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The XML has to be inflated first, or every findPreference below returns null.
        setPreferencesFromResource(R.xml.prefs_video, rootKey);

        Context context = getCtx();
        if (context == null) {
            return;
        }
        ListPreference listPrefConcurrentCameraMode = findPreference(getString(R.string.concurrent_camera_mode_key));
        Preference pref_fps = findPreference(getString(R.string.adaptive_fps_key));
        ListPreference listPref_video_orientation = findPreference(getString(R.string.video_orientation_key));
        SwitchPreference switchPref_live_rotation = findPreference(getString(R.string.live_rotation_key));
        ListPreference listPref_live_rotation_mode = findPreference(getString(R.string.live_rotation_mode_key));
        SwitchPreference switchPref_foreground_service = findPreference(getString(R.string.foreground_service_key));
        SwitchPreference switchPref_use_bitrate_table = findPreference(getString(R.string.use_bitrate_table_key));
        EditTextPreference editTextPref_bitrate = findPreference(getString(R.string.bitrate_key));
        EditTextPreference editTextPref_key_frame_interval = findPreference(getString(R.string.key_frame_interval_key));
        ListPreference listPref_video_codec = findPreference(getString(R.string.video_codec_key));
        ListPreference listPref_optical_stab = findPreference(getString(R.string.optical_stabilization_mode_key));
        ListPreference listPref_noise_reduction = findPreference(getString(R.string.noise_reduction_mode_key));
        ListPreference listPref_adaptive_bitrate = findPreference(getString(R.string.adaptive_bitrate_key));

        // If any of these preferences is absent from the XML, the whole setup below is skipped,
        // including camera and size lists.
        if (listPrefConcurrentCameraMode == null
                || pref_fps == null
                || listPref_video_orientation == null
                || switchPref_live_rotation == null
                || listPref_live_rotation_mode == null
                || switchPref_foreground_service == null
                || switchPref_use_bitrate_table == null
                || editTextPref_bitrate == null
                || editTextPref_key_frame_interval == null
                || listPref_video_codec == null
                || listPref_optical_stab == null
                || listPref_noise_reduction == null
                || listPref_adaptive_bitrate == null)
            return;

        // Plain TYPE_CLASS_NUMBER without signed or decimal flags gives a digits-only keyboard, so
        // bitrate and key frame interval are entered as whole numbers.
        editTextPref_bitrate.setOnBindEditTextListener(editText -> editText.setInputType(InputType.TYPE_CLASS_NUMBER));
        editTextPref_key_frame_interval.setOnBindEditTextListener(editText -> editText.setInputType(InputType.TYPE_CLASS_NUMBER));

        // Order matters: initCameraList fills cameraList, fillRecordSizes then iterates it, and
        // initVideoSize builds its list from the recordSizes just produced.
        initCameraList(context);
        fillRecordSizes(context);

        initVideoSize(context);
        initProfilesList(context);
        initBitrateModeList(context);
        initConcurrentCameras(context);

        // Recomputing the bitrate before updateAll lets the bitrate summary show the table value
        // rather than the previous text.
        calculateBitrate(context);

        // The camera key update inside updateAll also builds the fps range and exposure lists for
        // the selected camera.
        updateAll();
        updateCustomResolutionHint(context);

        // Adaptive fps only applies when an adaptive bitrate mode is active;
        // onSharedPreferenceChanged keeps the same rule when the mode later changes.
        int adaptivePublicationMode = Integer.parseInt(listPref_adaptive_bitrate.getValue());
        if (adaptivePublicationMode == Settings.ADAPTIVE_BITRATE_OFF) {
            pref_fps.setEnabled(false);
        }

        // The codec choice is offered only when an HEVC encoder exists; on older releases the &&
        // short-circuits, so selectCodec is not called there.
        listPref_video_codec.setEnabled(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && MediaCodecUtils.selectCodec(MediaFormat.MIMETYPE_VIDEO_HEVC) != null);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            listPref_optical_stab.setEnabled(false);
            listPref_noise_reduction.setEnabled(false);
        }

        {
            // disable manual setting of bitrate if using bitrate table
            boolean useBitrateTable = switchPref_use_bitrate_table.isChecked();
            editTextPref_bitrate.setEnabled(!useBitrateTable);
        }

        // In horizon mode the orientation and live rotation entries are hidden; otherwise the live
        // rotation mode list is shown only while the live rotation switch is on, as
        // onSharedPreferenceChanged also does.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean horizonMode = pref.getBoolean(getString(R.string.horizon_key), Boolean.parseBoolean(getString(R.string.horizon_default)));
        if (horizonMode) {
            listPref_video_orientation.setVisible(false);
            switchPref_live_rotation.setVisible(false);
        } else {
            boolean useLiveRotation = switchPref_live_rotation.isChecked();
            listPref_live_rotation_mode.setVisible(useLiveRotation);
        }

        // From Android 13, when notification permission is not granted the foreground service
        // switch gets a summary string from resources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            switchPref_foreground_service.setSummary(getString(R.string.foreground_service_summary));
        }
    }

    /**
     * Fills the camera list with one entry per registry camera, labelled by lens facing and id
     * with the id as value; a stored id that no longer matches any camera is replaced by the first
     * one.
     */
    @SuppressLint("MissingPermission")
    private void initCameraList(@NonNull Context context) {
        ListPreference listPref_cam = findPreference(getString(R.string.cam_key));
        Preference select_sub_camera_fragment = findPreference(getString(R.string.sub_camera_select_fragment_key));
        if (listPref_cam == null || select_sub_camera_fragment == null)
            return;

        this.isUsingCamera2 = CameraSettings.isUsingCamera2(context);
        this.cameraList = CameraRegistry.getCameraList(context, this.isUsingCamera2);

        {
            // The sub-camera screen is shown when the Camera2 list has more than two cameras or
            // any camera reports physical sub-cameras.
            boolean enableSubCameraPref = false;
            if (this.isUsingCamera2 && this.cameraList.size() > 2) {
                enableSubCameraPref = true;
            }
            for (CameraInfo ci : this.cameraList) {
                if (ci.physicalCameras.size() > 0) {
                    enableSubCameraPref = true;
                    break;
                }
            }
            select_sub_camera_fragment.setVisible(enableSubCameraPref);
        }

        if (this.cameraList == null || this.cameraList.isEmpty()) {
            listPref_cam.setEnabled(false);
            listPref_cam.setSummary(getString(R.string.no_camera_found));
            return;
        }

        listPref_cam.setEnabled(true);
        String[] prefEntries = new String[this.cameraList.size()];
        String[] prefValues = new String[this.cameraList.size()];
        boolean activeCameraFound = false;
        String prefCamValue = listPref_cam.getValue();

        // Example: a back camera with id "0" gets the camera_back string formatted with "0" and
        // value "0"; a facing outside the three constants is labelled by its bare id.
        for (int id = 0; id < this.cameraList.size(); ++id) {
            final CameraInfo cameraInfo = this.cameraList.get(id);
            // lens facing: 0 - front, 1 - back, 2 - external
            switch (cameraInfo.lensFacing) {
                case CameraCharacteristics.LENS_FACING_FRONT:
                    prefEntries[id] = getString(R.string.camera_front, cameraInfo.cameraId);
                    break;
                case CameraCharacteristics.LENS_FACING_BACK:
                    prefEntries[id] = getString(R.string.camera_back, cameraInfo.cameraId);
                    break;
                case CameraCharacteristics.LENS_FACING_EXTERNAL:
                    prefEntries[id] = getString(R.string.camera_external, cameraInfo.cameraId);
                    break;
                default:
                    prefEntries[id] = cameraInfo.cameraId;
                    break;
            }
            prefValues[id] = cameraInfo.cameraId;
            if (prefValues[id].equals(prefCamValue)) {
                activeCameraFound = true;
            }
        }
        listPref_cam.setEntries(prefEntries);
        listPref_cam.setEntryValues(prefValues);

        // The list is known to be non-empty here because of the earlier check, so index 0 exists.
        if (!activeCameraFound) {
            listPref_cam.setValue(prefValues[0]);
        }

        // getEntry maps the current value back to its label, so the summary shows the camera name
        // rather than its id.
        listPref_cam.setSummary(listPref_cam.getEntry());
    }

    /**
     * Merges all cameras' record sizes, then, when resolution checking is on and an AVC encoder
     * exists, keeps only sizes that encoder accepts; if none pass, the unfiltered list is kept so
     * the size list is never emptied by filtering.
     */
    private void fillRecordSizes(Context context) {
        // The TreeSet drops sizes that several cameras share and sorts them by Streamer.Size's
        // ordering; descendingSet then puts the largest first.
        NavigableSet<Streamer.Size> allSizes = new TreeSet<>();
        for (CameraInfo cameraInfo : cameraList) {
            allSizes.addAll(cameraInfo.recordSizes);
        }
        recordSizes.clear();
        recordSizes.addAll(allSizes.descendingSet());

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        if (!VideoEncoderSettings.verifyResolution(context)) {
            return;
        }
        MediaCodecInfo encoderInfo = MediaCodecUtils.selectCodec(MediaFormat.MIMETYPE_VIDEO_AVC);
        if (encoderInfo == null) {
            return;
        }
        // Capabilities come from the AVC encoder whichever codec is selected.
        MediaCodecInfo.VideoCapabilities videoCapabilities = encoderInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC).getVideoCapabilities();
        List<Streamer.Size> filteredRecordSizes = new ArrayList<>();

        for (Streamer.Size size : recordSizes) {
            if (videoCapabilities.isSizeSupported(size.width, size.height)) {
                filteredRecordSizes.add(size);
            }
        }
        if (filteredRecordSizes.isEmpty()) {
            return;
        }
        recordSizes.clear();
        recordSizes.addAll(filteredRecordSizes);
    }

    /**
     * Entries show sizes, but entry values are positions in recordSizes ("0", "1", ...);
     * updateSummary turns the chosen position back into width and height.
     */
    private void initVideoSize(@NonNull Context context) {
        ListPreference listPref_videosize = findPreference(getString(R.string.video_size_key));
        if (listPref_videosize == null)
            return;

        // With no sizes the list is disabled and keeps whatever entry it already had as summary.
        if (recordSizes.size() == 0) {
            listPref_videosize.setEnabled(false);
            listPref_videosize.setSummary(listPref_videosize.getEntry());
            return;
        }

        listPref_videosize.setEnabled(true);
        String[] entries = new String[recordSizes.size()];
        String[] entryValues = new String[recordSizes.size()];
        Streamer.Size activeSize = CameraSettings.videoSize(context);
        boolean activeSizeFound = false;

        for (int index = 0; index < recordSizes.size(); ++index) {
            entries[index] = recordSizes.get(index).toString();
            entryValues[index] = Integer.toString(index);
            // Example: recordSizes holding 1920x1080 then 1280x720 with a stored 1280x720 selects
            // value "1".
            if (recordSizes.get(index).equals(activeSize)) {
                listPref_videosize.setValue(entryValues[index]);
                activeSizeFound = true;
            }
        }
        listPref_videosize.setEntries(entries);
        listPref_videosize.setEntryValues(entryValues);

        // A stored size not in the list is dropped from the width and height keys and the largest
        // size becomes selected.
        if (!activeSizeFound) {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .remove(getString(R.string.stream_width))
                    .remove(getString(R.string.stream_height))
                    .apply();
            listPref_videosize.setValue(entryValues[0]);
        }

        listPref_videosize.setSummary(listPref_videosize.getEntry());
    }

    /**
     * Builds the fps range list for one camera: slot 0 is "none" and ranges fill slots 1 to n, so
     * value i corresponds to fpsRanges.get(i - 1) in updateSummary.
     */
    private void initFpsRanges(CameraInfo cameraInfo) {
        @SuppressLint("RestrictedApi") ListPreference listPref_fps_range = findPreference(getString(R.string.fps_range_key));
        if (listPref_fps_range == null)
            return;

        Context context = getCtx();
        if (context == null) {
            return;
        }
        // With no camera or a single range there is nothing to choose, so the list is disabled and
        // the stored min and max are cleared.
        if (cameraInfo == null || cameraInfo.fpsRanges.size() < 2) {
            listPref_fps_range.setEnabled(false);
            listPref_fps_range.setSummary(getString(R.string.fps_range_none));
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .remove(getString(R.string.fps_range_min_key))
                    .remove(getString(R.string.fps_range_max_key))
                    .apply();
            return;
        }

        Streamer.FpsRange activeRange = CameraSettings.fpsRange(context);
        String[] entries = new String[cameraInfo.fpsRanges.size() + 1];
        String[] entryValues = new String[cameraInfo.fpsRanges.size() + 1];
        entries[0] = getString(R.string.fps_range_none);
        entryValues[0] = Integer.toString(0);

        int activeIndex = 0;
        int rangeIndex = 0;
        // Example: ranges 15-30 and 30-30 give entries none, variable 15 to 30, fixed 30, with
        // values "0", "1", "2"; the stored range selects its slot, or slot 0 if it matches none.
        for (Streamer.FpsRange range: cameraInfo.fpsRanges) {
            rangeIndex++;
            if (range.fpsMin == range.fpsMax) {
                entries[rangeIndex] = getString(R.string.fps_range_fixed, fps(range.fpsMax));
            } else {
                entries[rangeIndex] = getString(R.string.fps_range_variable, fps(range.fpsMin), fps(range.fpsMax));
            }
            entryValues[rangeIndex] = Integer.toString(rangeIndex);
            if (range.equals(activeRange)) {
                activeIndex = rangeIndex;
            }
        }

        listPref_fps_range.setEnabled(true);
        listPref_fps_range.setEntries(entries);
        listPref_fps_range.setEntryValues(entryValues);
        listPref_fps_range.setValue(entryValues[activeIndex]);
        listPref_fps_range.setSummary(entries[activeIndex]);
    }

    /**
     * Values of 1000 or more are divided by 1000 with integer truncation, others pass through:
     * 30000 gives 30, 29970 gives 29, 24 stays 24.
     */
    static private int fps(final int fpsHz) {
        if (fpsHz >= 1000) {
            return fpsHz / 1000;
        }
        return fpsHz;
    }

    /**
     * Resolves the camera id currently held by the camera list to its CameraInfo in cameraList;
     * null when the list preference is absent, otherwise whatever findById returns.
     */
    private CameraInfo findCameraInfo() {
        ListPreference listPref_cam = findPreference(getString(R.string.cam_key));

        if (listPref_cam != null) {
            String cameraId = listPref_cam.getValue();

            return CameraListHelper.findById(cameraId, cameraList);
        }

        return null;
    }

    @Override
    protected void updateSummary(String key) {
        Context context = getCtx();
        if (context == null) {
            return;
        }
        if (getString(R.string.cam_key).equals(key)) {
            // A newly chosen camera has its own fps ranges and exposure limits, so both lists are
            // rebuilt before the summary is set.
            CameraInfo cameraInfo = findCameraInfo();
            initFpsRanges(cameraInfo);
            initExposure(cameraInfo);

            super.updateSummary(key);
        } else if (getString(R.string.video_size_key).equals(key)) {
            ListPreference listPref_videosize = findPreference(key);
            if (listPref_videosize == null)
                return;

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            int index;
            try {
                // The stored value is a position in recordSizes; an unparseable value clears width
                // and height so no stale size stays saved.
                index = Integer.parseInt(listPref_videosize.getValue());
            } catch(NumberFormatException ex) {
                editor
                        .remove(getString(R.string.stream_width))
                        .remove(getString(R.string.stream_height))
                        .apply();
                return;
            }
            // A position outside recordSizes also clears width and height. Example: value "1" with
            // two sizes writes the second size's width and height.
            if (index < 0 || index >= recordSizes.size()) {
                editor
                        .remove(getString(R.string.stream_width))
                        .remove(getString(R.string.stream_height))
                        .apply();
            } else {
                editor
                        .putInt(getString(R.string.stream_width), recordSizes.get(index).width)
                        .putInt(getString(R.string.stream_height), recordSizes.get(index).height)
                        .apply();
            }
            // The custom resolution hint depends on the chosen size, so it is refreshed after
            // width and height are written.
            updateCustomResolutionHint(context);
            super.updateSummary(key);
        } else if (getString(R.string.fps_range_key).equals(key)) {
            ListPreference listPref_fps_range = findPreference(key);
            if (listPref_fps_range == null)
                return;

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            int index;
            try {
                index = Integer.parseInt(listPref_fps_range.getValue());
            } catch(NumberFormatException ex) {
                editor
                        .remove(getString(R.string.fps_range_min_key))
                        .remove(getString(R.string.fps_range_max_key))
                        .apply();
                return;
            }
            // Slot 0 means no range, so min and max are removed; slot i stores range i - 1.
            if (index <= 0) {
                editor
                        .remove(getString(R.string.fps_range_min_key))
                        .remove(getString(R.string.fps_range_max_key))
                        .apply();
            } else {
                CameraInfo cameraInfo = findCameraInfo();
                // When the camera is unknown or the slot is past its ranges, nothing is written
                // and any earlier min and max remain.
                if (cameraInfo != null && cameraInfo.fpsRanges.size() >= index) {
                    editor
                            .putInt(getString(R.string.fps_range_min_key), cameraInfo.fpsRanges.get(index - 1).fpsMin)
                            .putInt(getString(R.string.fps_range_max_key), cameraInfo.fpsRanges.get(index - 1).fpsMax)
                            .apply();
                }
            }
            super.updateSummary(key);
        } else if (getString(R.string.bitrate_key).equals(key)) {
            EditTextPreference editTextPref_bitrate = findPreference(key);

            if (editTextPref_bitrate != null) {
                editTextPref_bitrate.setSummary(getString(R.string.kbps, editTextPref_bitrate.getText()));
            }
        } else if (getString(R.string.key_frame_interval_key).equals(key)) {
            EditTextPreference editTextPref_key_frame_interval = findPreference(key);

            if (editTextPref_key_frame_interval != null) {
                editTextPref_key_frame_interval.setSummary(getString(R.string.second, editTextPref_key_frame_interval.getText()));
            }
        } else if (getString(R.string.adaptive_bitrate_key).equals(key)) {
            ListPreference listPref_adaptive_bitrate = findPreference(getString(R.string.adaptive_bitrate_key));
            if (listPref_adaptive_bitrate == null) {
                return;
            }

            // Three adaptive modes get an explanation as summary; OFF and other values use the
            // base summary.
            int adaptivePublicationMode = Integer.parseInt(listPref_adaptive_bitrate.getValue());
            switch (adaptivePublicationMode) {
                case Settings.ADAPTIVE_BITRATE_LOG_DESC:
                    listPref_adaptive_bitrate.setSummary(getString(R.string.adaptive_bitrate_logarithmic_descend_info));
                    break;
                case Settings.ADAPTIVE_BITRATE_LADDER_ASC:
                    listPref_adaptive_bitrate.setSummary(getString(R.string.adaptive_bitrate_ladder_ascend_info));
                    break;
                case Settings.ADAPTIVE_BITRATE_HYBRID:
                    listPref_adaptive_bitrate.setSummary(getString(R.string.adaptive_bitrate_hybrid_info));
                    break;
                default:
                    super.updateSummary(key);
            }
        } else {
            super.updateSummary(key);
        }
    }
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The base handler runs first; the branches below add side effects for particular keys.
        super.onSharedPreferenceChanged(sharedPreferences, key);

        Context context = getCtx();
        if (context == null) {
            return;
        }

        if (context.getString(R.string.video_stabilization_mode_key).equals(key)
                || context.getString(R.string.optical_stabilization_mode_key).equals(key)) {
            // Both stabilization settings show the same hint toast when changed.
            showToast(context.getString(R.string.video_stabilization_hint));
        } else if (context.getString(R.string.adaptive_bitrate_key).equals(key)) {
            ListPreference listPref_adaptive_bitrate = findPreference(context.getString(R.string.adaptive_bitrate_key));
            Preference pref_fps = findPreference(context.getString(R.string.adaptive_fps_key));
            if (listPref_adaptive_bitrate == null || pref_fps == null) {
                return;
            }
            int mode = Integer.parseInt(listPref_adaptive_bitrate.getValue());
            // Same rule as in onCreatePreferences: adaptive fps is enabled only when adaptive
            // bitrate is not OFF.
            pref_fps.setEnabled(mode != Settings.ADAPTIVE_BITRATE_OFF);
        } else if (context.getString(R.string.foreground_service_key).equals(key)) {
            // Changing the foreground service setting clears the USB camera and radio mode keys
            // before asking for a restart.
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .remove(context.getString(R.string.usb_camera_key))
                    .remove(context.getString(R.string.radio_mode_key))
                    .apply();
            showRestartDialog(R.string.service_restart_info);
        } else if (context.getString(R.string.video_codec_key).equals(key)) {
            ListPreference listPref_avc_profile = findPreference(context.getString(R.string.avc_codec_profile_key));
            ListPreference listPref_hevc_profile = findPreference(context.getString(R.string.hevc_codec_profile_key));
            ListPreference avcPref_bitrate_mode = findPreference(getString(R.string.avc_bitrate_mode_key));
            ListPreference hevcPref_bitrate_mode = findPreference(getString(R.string.hevc_bitrate_mode_key));

            if (listPref_avc_profile == null
                    || listPref_hevc_profile == null
                    || avcPref_bitrate_mode == null
                    || hevcPref_bitrate_mode == null)
                return;

            // The codec is read from the shared preferences passed in, defaulting to AVC; exactly
            // one pair of profile and bitrate mode lists is shown for AVC or HEVC, neither for any
            // other type.
            final String mimeType = sharedPreferences.getString(context.getString(R.string.video_codec_key), MediaFormat.MIMETYPE_VIDEO_AVC);
            boolean isAVC = MediaFormat.MIMETYPE_VIDEO_AVC.equals(mimeType);
            boolean isHEVC = MediaFormat.MIMETYPE_VIDEO_HEVC.equals(mimeType);
            listPref_avc_profile.setVisible(isAVC);
            avcPref_bitrate_mode.setVisible(isAVC);
            listPref_hevc_profile.setVisible(isHEVC);
            hevcPref_bitrate_mode.setVisible(isHEVC);
            // The recommended bitrate depends on the MIME type, so it is recomputed after a codec
            // change.
            calculateBitrate(context);
        } else if (context.getString(R.string.use_bitrate_table_key).equals(key)) {
            SwitchPreference switchPref_use_bitrate_table = findPreference(context.getString(R.string.use_bitrate_table_key));
            EditTextPreference editTextPref_bitrate = findPreference(context.getString(R.string.bitrate_key));
            if (switchPref_use_bitrate_table == null || editTextPref_bitrate == null) {
                return;
            }
            // When the table is switched on, the field is overwritten with the table value and
            // locked; switching it off leaves the last value editable.
            calculateBitrate(context);
            editTextPref_bitrate.setEnabled(!switchPref_use_bitrate_table.isChecked());
        } else if (context.getString(R.string.cam_key).equals(key)
                || context.getString(R.string.video_size_key).equals(key)
                || context.getString(R.string.fps_range_key).equals(key)
                || context.getString(R.string.concurrent_cam_video_size_key).equals(key)
                || context.getString(R.string.concurrent_cam_fps_key).equals(key)
        ) {
            // Each of these keys feeds recommendedBitrateKbps (camera, size or fps), so the table
            // bitrate is refreshed.
            calculateBitrate(context);
        } else if (context.getString(R.string.live_rotation_key).equals(key)) {
            SwitchPreference switchPref_live_rotation = findPreference(getString(R.string.live_rotation_key));
            ListPreference listPref_live_rotation_mode = findPreference(getString(R.string.live_rotation_mode_key));
            if (switchPref_live_rotation == null
                    || listPref_live_rotation_mode == null) {
                return;
            }
            listPref_live_rotation_mode.setVisible(switchPref_live_rotation.isChecked());
        } else if (context.getString(R.string.concurrent_camera_mode_key).equals(key)) {
            // The concurrent category is shown only when the mode is not OFF, and the
            // recommendation switches between single and concurrent inputs.
            showConcurrentCameras(true, ConcurrentCameraSettings.mode(context) != Streamer.ConcurrentCameraMode.OFF);
            calculateBitrate(context);
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            // horizonMode is read before its key is removed, so the restart dialog appears only if
            // horizon mode had been on.
            boolean horizonMode = pref.getBoolean(context.getString(R.string.horizon_key), Boolean.parseBoolean(context.getString(R.string.horizon_default)));
            pref.edit()
                    .remove(context.getString(R.string.camera_api_key))
                    .remove(context.getString(R.string.horizon_key))
                    .apply();
            if (horizonMode) {
                showRestartDialog(R.string.service_restart_info);
            }
        } else if (context.getString(R.string.concurrent_cam_set_key).equals(key)) {
            ListPreference listPref_concurrent_cam_set = findPreference(context.getString(R.string.concurrent_cam_set_key));
            if (listPref_concurrent_cam_set == null)
                return;
            // Resetting the selectors to a placeholder first makes the "value not in list" checks
            // in populateConcurrentCamerasSelectors pick defaults for the new set: first two
            // cameras, default or first fps and the last size.
            unsetConcurrentCamerasSelectors(context);
            populateConcurrentCamerasSelectors(context, listPref_concurrent_cam_set.getValue());
            calculateBitrate(context);
        } else if (context.getString(R.string.concurrent_cam_host_key).equals(key)) {
            selectOtherCamera(context, true);
        } else if (context.getString(R.string.concurrent_cam_guest_key).equals(key)) {
            selectOtherCamera(context, false);
        }
    }

    /**
     * Refreshes summaries in this order; the camera key runs before video size so the
     * camera-dependent fps range and exposure lists exist when later summaries are shown.
     */
    private void updateAll()
    {
        updateSummary(getString(R.string.concurrent_camera_mode_key));
        updateSummary(getString(R.string.cam_key));
        updateSummary(getString(R.string.video_size_key));
        updateSummary(getString(R.string.video_orientation_key));
        updateSummary(getString(R.string.live_rotation_mode_key));
        updateSummary(getString(R.string.focus_mode_key));
        updateSummary(getString(R.string.awb_mode_key));
        updateSummary(getString(R.string.antibanding_mode_key));
        updateSummary(getString(R.string.concurrent_cam_video_orientation_key));

        updateSummary(getString(R.string.bitrate_key));
        updateSummary(getString(R.string.key_frame_interval_key));
        updateSummary(getString(R.string.video_codec_key));
        updateSummary(getString(R.string.video_stabilization_mode_key));
        updateSummary(getString(R.string.optical_stabilization_mode_key));
        updateSummary(getString(R.string.noise_reduction_mode_key));
        updateSummary(getString(R.string.adaptive_bitrate_key));
    }

    /**
     * Both profile lists are handed to Utils together with the current MIME type, which sets them
     * up.
     */
    private void initProfilesList(Context context) {
        final ListPreference listPref_avc_profile = findPreference(context.getString(R.string.avc_codec_profile_key));
        final ListPreference listPref_hevc_profile = findPreference(context.getString(R.string.hevc_codec_profile_key));
        if (listPref_avc_profile == null
                || listPref_hevc_profile == null) {
            return;
        }

        final String mimeType = VideoEncoderSettings.mimeType(context);

        Utils.initProfilesList(context, listPref_avc_profile, listPref_hevc_profile, mimeType);
    }

    /**
     * Below Lollipop both bitrate mode lists are hidden and Utils is not called.
     */
    private void initBitrateModeList(Context context) {
        final ListPreference avcPref_bitrate_mode = findPreference(getString(R.string.avc_bitrate_mode_key));
        final ListPreference hevcPref_bitrate_mode = findPreference(getString(R.string.hevc_bitrate_mode_key));
        if (avcPref_bitrate_mode == null
                || hevcPref_bitrate_mode == null) {
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            avcPref_bitrate_mode.setVisible(false);
            hevcPref_bitrate_mode.setVisible(false);
            return;
        }

        final String mimeType = VideoEncoderSettings.mimeType(context);

        Utils.initBitrateModeList(context, avcPref_bitrate_mode, hevcPref_bitrate_mode, mimeType);
    }

    /**
     * Does nothing until cameraList is set or while the bitrate table is off; otherwise writes the
     * recommended value into the bitrate field as text.
     */
    private void calculateBitrate(Context context) {
        if (cameraList == null) {
            return;
        }
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean useBitrateTable = pref.getBoolean(context.getString(R.string.use_bitrate_table_key), Boolean.parseBoolean(context.getString(R.string.use_bitrate_table_default)));
        if (!useBitrateTable) {
            return;
        }
        final int bitrate = recommendedBitrateKbps(context);
        EditTextPreference editTextPref_bitrate = findPreference(getString(R.string.bitrate_key));
        if (editTextPref_bitrate != null) {
            editTextPref_bitrate.setText(Integer.toString(bitrate));
        }
    }

    /**
     * Single-camera mode uses the active camera's size and fps; concurrent mode uses the
     * concurrent size and fps; only the height, fps and MIME type reach the lookup.
     */
    private int recommendedBitrateKbps(Context context) {
        final Streamer.ConcurrentCameraMode mode = ConcurrentCameraSettings.mode(context);
        Streamer.Size videoSize;
        float fps;
        CameraInfo activeCamera;
        final String mimeType = VideoEncoderSettings.mimeType(context);

        if (mode == Streamer.ConcurrentCameraMode.OFF) {
            activeCamera = CameraSettings.getActiveCameraInfo(context, cameraList);
            if (activeCamera == null) {
                // Without an active camera this returns 0, which calculateBitrate then writes as
                // the bitrate text.
                return 0;
            }
            videoSize = CameraSettings.getVideoSize(context, activeCamera);
            fps = VideoEncoderSettings.fps(context, activeCamera);
        } else {
            videoSize = ConcurrentCameraSettings.videoSize(context);
            fps = ConcurrentCameraSettings.fps(context);
        }

        return MediaCodecUtils.recommendedBitrateKbps(mimeType, videoSize.height, fps);
    }

    /**
     * Builds exposure compensation choices, one per integer step from minExposure to maxExposure;
     * entry values are the step numbers and labels are the EV value.
     */
    private void initExposure(CameraInfo cameraInfo) {
        ListPreference listPref_exposure = findPreference(getString(R.string.exposure_compensation_key));
        if (listPref_exposure == null)
            return;

        // Without a camera the list is disabled and keeps its previous entry as summary.
        if (cameraInfo == null) {
            listPref_exposure.setEnabled(false);
            listPref_exposure.setSummary(listPref_exposure.getEntry());
            return;
        }

        listPref_exposure.setEnabled(true);
        // max + 1 + |min| equals the loop's max - min + 1 iterations when minExposure is not
        // positive; for example min -6 and max 6 give 13 entries.
        String[] prefEntries = new String[cameraInfo.maxExposure + 1 + Math.abs(cameraInfo.minExposure)];
        String[] prefEntryValues = new String[prefEntries.length];
        int index = 0;
        // Later values add the float step to the first, and labels keep one decimal. For example,
        // min -6 with step 0.333 starts at -1.998, shown as "-2", and the next entry is -1.665,
        // shown as "-1.7".
        float exposureValue = cameraInfo.minExposure * cameraInfo.exposureStep;
        // The pattern puts a sign on both sides and drops a trailing zero decimal, so 1.0 becomes
        // "+1" and 1.332 becomes "+1.3".
        DecimalFormat dfPositive = new DecimalFormat("+0.#;-0.#");

        for (int exposureCompensation = cameraInfo.minExposure; exposureCompensation <= cameraInfo.maxExposure; ++exposureCompensation) {
            prefEntryValues[index] = Integer.toString(exposureCompensation);
            // Step 0 is labelled "0" directly, since the summed float can miss zero slightly and
            // would otherwise show as "+0" or "-0".
            prefEntries[index] = exposureCompensation == 0 ? "0" : dfPositive.format(exposureValue);
            exposureValue += cameraInfo.exposureStep;
            ++index;
        }
        listPref_exposure.setEntries(prefEntries);
        listPref_exposure.setEntryValues(prefEntryValues);
        // Entries are replaced but the value is not reset, so the summary comes from the stored
        // step if it is still listed.
        listPref_exposure.setSummary(listPref_exposure.getEntry());
    }

    /**
     * Concurrent cameras need Android 11 or later and a camera list; otherwise the mode list and
     * concurrent category are hidden and the single-camera category stays visible.
     */
    private void initConcurrentCameras(Context context) {
        if (cameraList == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            showConcurrentCameras(false, false);
            return;
        }

        boolean isDual = false;
        concurrentCameras.importConcurrentCameraCombinations(context, cameraList);
        if (concurrentCameras.isSupported()) {
            // Dual layout is used only when the stored mode is not OFF; with no supported
            // combination both flags stay false.
            isDual = ConcurrentCameraSettings.mode(context) != Streamer.ConcurrentCameraMode.OFF;
            String cameraSetToSelect = initSetOfCameras(context);
            if (cameraSetToSelect != null) {
                populateConcurrentCamerasSelectors(context, cameraSetToSelect);
            }
        }
        showConcurrentCameras(concurrentCameras.isSupported(), isDual);
    }

    /**
     * Fills the camera-set list with display names as entries and set hashes as values, keeps the
     * stored hash if still offered or selects the first one, and returns the value the list ends
     * up holding.
     */
    private String initSetOfCameras(Context context) {
        ListPreference listPref_concurrent_cam_set = findPreference(context.getString(R.string.concurrent_cam_set_key));
        if (listPref_concurrent_cam_set == null)
            return null;

        List<String> cameraSetOptions = concurrentCameras.hashes();
        String cameraSetToSelect = listPref_concurrent_cam_set.getValue();

        String[] cameraSetNames = new String[cameraSetOptions.size()];
        // Arrays.copyOf with String[].class turns the list's Object[] into the String[] that
        // setEntryValues accepts.
        String[] cameraSetHashes = Arrays.copyOf(cameraSetOptions.toArray(), cameraSetOptions.size(), String[].class);
        int index = 0;
        for (String hash : cameraSetOptions) {
            cameraSetNames[index++] = concurrentCameras.displayName(hash);
        }

        listPref_concurrent_cam_set.setEntries(cameraSetNames);
        listPref_concurrent_cam_set.setEntryValues(cameraSetHashes);

        if (!cameraSetOptions.contains(cameraSetToSelect)) {
            cameraSetToSelect = cameraSetHashes[0];
            listPref_concurrent_cam_set.setValue(cameraSetToSelect);
        }

        listPref_concurrent_cam_set.setSummary(listPref_concurrent_cam_set.getEntry());
        // With only one possible set there is nothing to choose, so the list is disabled.
        listPref_concurrent_cam_set.setEnabled(cameraSetNames.length > 1);

        return listPref_concurrent_cam_set.getValue();
    }

    /**
     * Returns without changes if any of the four selectors is absent.
     */
    private void unsetConcurrentCamerasSelectors(Context context) {
        ListPreference listPref_concurrent_cam_host = findPreference(context.getString(R.string.concurrent_cam_host_key));
        ListPreference listPref_concurrent_cam_guest = findPreference(context.getString(R.string.concurrent_cam_guest_key));
        ListPreference listPref_concurrent_cam_fps = findPreference(context.getString(R.string.concurrent_cam_fps_key));
        ListPreference listPref_concurrent_cam_video_size = findPreference(context.getString(R.string.concurrent_cam_video_size_key));
        if (listPref_concurrent_cam_host == null
                || listPref_concurrent_cam_guest == null
                || listPref_concurrent_cam_fps == null
                || listPref_concurrent_cam_video_size == null) {
            return;
        }
        // reset all selectors to a placeholder value
        final String dummy = context.getString(R.string.concurrent_cam_dummy);
        listPref_concurrent_cam_host.setValue(dummy);
        listPref_concurrent_cam_guest.setValue(dummy);
        listPref_concurrent_cam_fps.setValue(dummy);
        listPref_concurrent_cam_video_size.setValue(dummy);
    }

    /**
     * Refills host, guest, fps and size lists for one camera set; an unknown hash leaves them
     * untouched, and each list keeps a stored value that is still offered.
     */
    private void populateConcurrentCamerasSelectors(Context context, String cameraSetHash) {
        ListPreference listPref_concurrent_cam_host = findPreference(context.getString(R.string.concurrent_cam_host_key));
        ListPreference listPref_concurrent_cam_guest = findPreference(context.getString(R.string.concurrent_cam_guest_key));
        ListPreference listPref_concurrent_cam_fps = findPreference(context.getString(R.string.concurrent_cam_fps_key));
        ListPreference listPref_concurrent_cam_video_size = findPreference(context.getString(R.string.concurrent_cam_video_size_key));
        if (listPref_concurrent_cam_host == null
                || listPref_concurrent_cam_guest == null
                || listPref_concurrent_cam_fps == null
                || listPref_concurrent_cam_video_size == null) {
            return;
        }

        if (!concurrentCameras.hashes().contains(cameraSetHash)) {
            // do not change anything
            return;
        }
        // list of cameras
        List<String> cameraIds = concurrentCameras.cameraIds(cameraSetHash);
        List<String> cameraNames = new ArrayList<>();
        for (String cameraId : cameraIds) {
            CameraInfo cameraInfo = CameraListHelper.findById(cameraId, this.cameraList);
            // Cameras missing from cameraList are shown by their bare id.
            cameraNames.add(cameraInfo == null ? cameraId : Utils.cameraDisplayName(context, null, cameraInfo));
        }

        String[] cameraHashes = Arrays.copyOf(cameraIds.toArray(), cameraIds.size(), String[].class);
        String[] cameraDisplayNames = Arrays.copyOf(cameraNames.toArray(), cameraNames.size(), String[].class);

        listPref_concurrent_cam_host.setEntries(cameraDisplayNames);
        listPref_concurrent_cam_host.setEntryValues(cameraHashes);
        listPref_concurrent_cam_guest.setEntries(cameraDisplayNames);
        listPref_concurrent_cam_guest.setEntryValues(cameraHashes);
        // If either host or guest is not in the new set, both are reset together so they differ:
        // host takes the first id, guest the second.
        if (!cameraIds.contains(listPref_concurrent_cam_host.getValue())
                || !cameraIds.contains(listPref_concurrent_cam_guest.getValue())) {
            listPref_concurrent_cam_host.setValue(cameraHashes[0]);
            listPref_concurrent_cam_guest.setValue(cameraHashes[1]);
        }

        listPref_concurrent_cam_host.setSummary(listPref_concurrent_cam_host.getEntry());
        listPref_concurrent_cam_guest.setSummary(listPref_concurrent_cam_guest.getEntry());

        // list of fps
        List<String> fps = concurrentCameras.fps(cameraSetHash);
        String[] fpsStrings = Arrays.copyOf(fps.toArray(), fps.size(), String[].class);
        listPref_concurrent_cam_fps.setEntries(fpsStrings);
        listPref_concurrent_cam_fps.setEntryValues(fpsStrings);
        // An fps no longer offered is replaced by the default fps string when the set lists it,
        // otherwise by the first listed fps.
        if (!fps.contains(listPref_concurrent_cam_fps.getValue())) {
            String defaultFps = context.getString(R.string.default_fps);
            if (fps.contains(defaultFps)) {
                listPref_concurrent_cam_fps.setValue(defaultFps);
            } else {
                listPref_concurrent_cam_fps.setValue(fps.get(0));
            }
        }
        listPref_concurrent_cam_fps.setSummary(listPref_concurrent_cam_fps.getEntry());
        listPref_concurrent_cam_fps.setEnabled(fpsStrings.length > 1);

        // list of sizes
        List<Streamer.Size> videoSizes = concurrentCameras.videoSizes(cameraSetHash);
        String[] videoSizeNames = new String[videoSizes.size()];
        // Size values are heights, not positions, which is the form ConcurrentCameraSettings reads
        // back; a stored height not offered falls back to the last size in the list.
        String[] videoSizeHeights = new String[videoSizes.size()];
        int index = 0;
        for (Streamer.Size size : videoSizes) {
            videoSizeNames[index] = size.toString();
            videoSizeHeights[index] = Integer.toString(size.height);
            ++index;
        }
        listPref_concurrent_cam_video_size.setEntries(videoSizeNames);
        listPref_concurrent_cam_video_size.setEntryValues(videoSizeHeights);
        if (!Arrays.asList(videoSizeHeights).contains(listPref_concurrent_cam_video_size.getValue())) {
            listPref_concurrent_cam_video_size.setValue(videoSizeHeights[videoSizeHeights.length - 1]);
        }
        listPref_concurrent_cam_video_size.setSummary(listPref_concurrent_cam_video_size.getEntry());
        // Lists with a single option are disabled.
        listPref_concurrent_cam_video_size.setEnabled(videoSizeNames.length > 1);
    }

    /**
     * Keeps host and guest on different cameras: if the changed list now equals the other, the
     * other takes the first entry value that differs. Example: host A, guest B, user sets host to
     * B; with entries A, B the guest becomes A.
     */
    private void selectOtherCamera(Context context, boolean hostChanged) {
        ListPreference listPref_concurrent_cam_host = findPreference(context.getString(R.string.concurrent_cam_host_key));
        ListPreference listPref_concurrent_cam_guest = findPreference(context.getString(R.string.concurrent_cam_guest_key));
        if (listPref_concurrent_cam_host == null
                || listPref_concurrent_cam_guest == null) {
            return;
        }
        ListPreference changedListPref = hostChanged ? listPref_concurrent_cam_host : listPref_concurrent_cam_guest;
        ListPreference otherListPref = hostChanged ? listPref_concurrent_cam_guest : listPref_concurrent_cam_host;

        String changedCameraId = changedListPref.getValue();
        if (changedCameraId.equals(otherListPref.getValue())) {
            for (CharSequence cameraId : otherListPref.getEntryValues()) {
                if (!changedCameraId.contentEquals(cameraId)) {
                    otherListPref.setValue(cameraId.toString());
                    break;
                }
            }
        }

        listPref_concurrent_cam_host.setSummary(listPref_concurrent_cam_host.getEntry());
        listPref_concurrent_cam_guest.setSummary(listPref_concurrent_cam_guest.getEntry());
    }

    /**
     * The mode list follows support; the single-camera category is hidden in dual mode, and the
     * concurrent category appears only when supported and dual. Example: show false and isDual
     * false leave only the single-camera category visible.
     */
    private void showConcurrentCameras(boolean show, boolean isDual) {
        ListPreference listPref_concurrent_camera_mode = findPreference(getString(R.string.concurrent_camera_mode_key));
        PreferenceCategory pref_category_camera = findPreference(getString(R.string.pref_category_camera_key));
        PreferenceCategory pref_category_concurrent_camera = findPreference(getString(R.string.pref_category_concurrent_camera_key));
        if (listPref_concurrent_camera_mode == null
                || pref_category_camera == null
                || pref_category_concurrent_camera == null) {
            return;
        }
        listPref_concurrent_camera_mode.setVisible(show);
        pref_category_camera.setVisible(!isDual);
        pref_category_concurrent_camera.setVisible(show && isDual);
    }

    /**
     * Utils fills the hint and reports whether it applies; the hint is shown only in that case.
     */
    private void updateCustomResolutionHint(Context context) {
        Preference pref_hint = findPreference(context.getString(R.string.use_custom_recorder_hint_key));
        if (pref_hint == null) {
            return;
        }
        boolean visible = Utils.updateCustomResolutionHint(context, pref_hint);
        pref_hint.setVisible(visible);
    }

    @Override
    protected int getTitleRes() {
        return R.string.pref_activity_header_video;
    }
}
