/*
 * Builds the recording settings screen from prefs_record and keeps dependent preferences in step
 * with shared preferences. onCreate registers the activity-result launchers: folder choosers from
 * Lollipop on, and a storage-permission request on M through P. onCreatePreferences then wires
 * click listeners, fills the record-size list and sets the initial visibility.
 * onSharedPreferenceChanged and updateSummary react to later edits. They store chosen folder URIs
 * and the chosen record width and height, and turn switches back off when a folder or permission
 * can't be obtained. mRecordSizes, filled by initVideoSize, maps the size list's indices back to
 * sizes.
 */
package com.dorsara.streamer.preference;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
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
import com.dorsara.streamer.settingsutils.CameraSettings;
import com.dorsara.streamer.settingsutils.ConcurrentCameraSettings;
import com.dorsara.streamer.settingsutils.MediaFileSettings;
import com.dorsara.streamer.settingsutils.VideoEncoderSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.NavigableSet;
import java.util.TreeSet;

public final class PreferenceFragmentRecord extends PreferenceFragmentBase {
    /**
     * Created only on API levels M through P and null elsewhere, which onSharedPreferenceChanged
     * checks before launching.
     */
    private ActivityResultLauncher<String> mPermissionResultLauncher;
    /**
     * Chooser for the recording folder; its result is stored under saf_uri_key. It stays null
     * below Lollipop.
     */
    private ActivityResultLauncher<Uri> mChooseSaveFolderActivityResultLauncher;
    /**
     * Chooser for the log folder; its result is stored under log_uri_key. It stays null below
     * Lollipop, which openFolderChooserDialog tolerates.
     */
    private ActivityResultLauncher<Uri> mChooseLogFolderActivityResultLauncher;
    /**
     * Sizes offered by the single-camera size list. The list's entry values are indices into this
     * list, so it must match the entries built in initVideoSize for onSharedPreferenceChanged to
     * map a choice back to a width and height.
     */
    private final List<Streamer.Size> mRecordSizes = new ArrayList<>();
    /**
     * Set by initVideoSize from the concurrent camera mode. It decides whether the single-camera
     * or the multicam size list is shown.
     */
    private boolean mUseConcurrentCamera;

    /**
     * Launchers are registered here because AndroidX requires registerForActivityResult to be
     * called before the fragment is created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The folder choosers use OpenDocumentTree, which relies on the document-tree intent added
        // in Lollipop.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mChooseSaveFolderActivityResultLauncher = registerForActivityResult(
                    new ActivityResultContracts.OpenDocumentTree(),
                    uri -> onChooseFolderResult(uri, R.string.saf_uri_key)
            );

            mChooseLogFolderActivityResultLauncher = registerForActivityResult(
                    new ActivityResultContracts.OpenDocumentTree(),
                    uri -> {
                        Context ctx = getCtx();
                        if (ctx == null) {
                            return;
                        }
                        SwitchPreference logToFilePreference = findPreference(ctx.getString(R.string.log_to_file_key));
                        Preference logDirPreference = findPreference(ctx.getString(R.string.log_dir_key));
                        if (logToFilePreference == null || logDirPreference == null) {
                            return;
                        }

                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);

                        if (uri == null) {
                            // dialog was canceled
                            String logUri = sharedPreferences.getString(ctx.getString(R.string.log_uri_key), null);
                            // A cancelled chooser leaves logging on only if a folder was saved
                            // earlier. With none, the switch is turned off so it never shows on
                            // without a destination.
                            if (TextUtils.isEmpty(logUri)) {
                                logToFilePreference.setChecked(false);
                            }
                            return;
                        }

                        // On success onChooseFolderResult has already stored the URI under
                        // log_uri_key, so it is read back for the summary. On failure the switch
                        // is turned off and its stored value removed.
                        boolean res = onChooseFolderResult(uri, R.string.log_uri_key);
                        if (!res) {
                            logToFilePreference.setChecked(false);
                            sharedPreferences.edit().remove(ctx.getString(R.string.log_to_file_key)).apply();
                        }
                        else {
                            String logUri = sharedPreferences.getString(ctx.getString(R.string.log_uri_key), null);
                            if (logUri != null) {
                                logDirPreference.setSummary(logUri);
                            }
                        }
                    }
            );
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            // The runtime storage-permission request is only set up for API levels M through P.
            // Its result updates the MP4 switch and its summary.
            mPermissionResultLauncher = registerForActivityResult(
                    new ActivityResultContracts.RequestPermission(),
                    isGranted -> {
                        Context ctx = getCtx();
                        if (ctx == null) {
                            return;
                        }
                        SwitchPreference mp4RecordPreference = findPreference(getString(R.string.mp4rec_key));
                        if (isGranted) {
                            if (mp4RecordPreference != null) {
                                // A granted permission clears any earlier denial message from the
                                // summary.
                                mp4RecordPreference.setSummary(null);
                            }
                        } else {
                            if (mp4RecordPreference != null) {
                                mp4RecordPreference.setChecked(false);
                                // After a denial, a true rationale result means the request may be
                                // shown again; false means further requests won't prompt. The
                                // summary picks the matching message.
                                if (shouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                    mp4RecordPreference.setSummary(R.string.storage_denied);
                                } else {
                                    mp4RecordPreference.setSummary(R.string.storage_permanently_denied);
                                }
                            }
                            // Removing the key as well as unchecking the switch means the stored
                            // setting no longer says recording is on.
                            PreferenceManager.getDefaultSharedPreferences(ctx)
                                    .edit()
                                    .remove(ctx.getString(R.string.mp4rec_key))
                                    .apply();
                        }

                    }
            );
        }
    }

    @Override
    public void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {
        // Preferences are inflated before anything is looked up with findPreference.
        setPreferencesFromResource(R.xml.prefs_record, rootKey);

        Context ctx = getCtx();
        if (ctx == null) {
            return;
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);

        SwitchPreference mp4RecordPreference = findPreference(ctx.getString(R.string.mp4rec_key));
        SwitchPreference splitRecordPreference = findPreference(ctx.getString(R.string.split_record_key));
        EditTextPreference durationPreferences = findPreference(ctx.getString(R.string.record_duration_key));
        SwitchPreference useSafPreference = findPreference(ctx.getString(R.string.use_saf_key));
        Preference customDirPreference= findPreference(ctx.getString(R.string.custom_dir_key));
        PreferenceCategory customRecorderPreferenceCategory = findPreference(ctx.getString(R.string.custom_recorder_category_key));
        ListPreference videoSizePreference = findPreference(ctx.getString(R.string.custom_recorder_video_size_key));
        Preference customResolutionHintPreference = findPreference(ctx.getString(R.string.use_custom_recorder_hint_key));
        ListPreference videoSizeMulticamPreference = findPreference(ctx.getString(R.string.custom_recorder_multicam_video_size_key));
        EditTextPreference videoBitratePreference = findPreference(ctx.getString(R.string.record_bitrate_key));
        ListPreference videoCodecPreference = findPreference(ctx.getString(R.string.video_codec_record_key));
        ListPreference avcCodecProfilePreference = findPreference(ctx.getString(R.string.avc_codec_profile_record_key));
        ListPreference hevcCodecProfilePreference = findPreference(ctx.getString(R.string.hevc_codec_profile_record_key));
        PreferenceCategory logCategory = findPreference(ctx.getString(R.string.log_category_key));
        SwitchPreference logToFilePreference = findPreference(ctx.getString(R.string.log_to_file_key));
        Preference logDirPreference = findPreference(ctx.getString(R.string.log_dir_key));

        // If any preference is missing, setup stops here and the screen gets no listeners,
        // summaries or visibility rules.
        if (
                mp4RecordPreference == null ||
                        splitRecordPreference == null ||
                        durationPreferences == null ||
                        customDirPreference == null ||
                        useSafPreference == null ||
                        customRecorderPreferenceCategory == null ||
                        videoSizePreference == null ||
                        customResolutionHintPreference == null ||
                        videoSizeMulticamPreference == null ||
                        videoBitratePreference == null ||
                        videoCodecPreference == null ||
                        avcCodecProfilePreference == null ||
                        hevcCodecProfilePreference == null ||
                        logCategory == null ||
                        logToFilePreference == null ||
                        logDirPreference == null
        ) {
            return;
        }

        // Only the keyboard is limited to digits; the text is still stored as a string, and
        // updateSummary checks the duration.
        videoBitratePreference.setOnBindEditTextListener(editText -> editText.setInputType(InputType.TYPE_CLASS_NUMBER));
        durationPreferences.setOnBindEditTextListener(editText -> editText.setInputType(InputType.TYPE_CLASS_NUMBER));
        // Duration is editable only while split recording is on. onSharedPreferenceChanged keeps
        // this in step when the switch changes.
        durationPreferences.setEnabled(splitRecordPreference.isChecked());

        // Without write access the MP4 switch starts off. Turning it on later triggers the
        // permission request in onSharedPreferenceChanged.
        if (!MediaFileSettings.writeAllowed(ctx)) {
            sharedPreferences.edit().remove(ctx.getString(R.string.mp4rec_key)).apply();
            mp4RecordPreference.setChecked(false);
        }

        // Below O the SAF switch is hidden and the folder preference disabled, so no SAF URI is
        // chosen there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            useSafPreference.setEnabled(false);
            useSafPreference.setVisible(false);
            customDirPreference.setEnabled(false);
        } else {
            // With no saved URI a click opens the chooser. With one, the click forgets it,
            // unchecks the switch and refreshes the folder summary. Returning false lets default
            // click handling continue, and onResume later sets the switch from whether a URI is
            // stored.
            useSafPreference.setOnPreferenceClickListener(preference -> {
                String safUri = sharedPreferences.getString(getString(R.string.saf_uri_key), null);
                if (TextUtils.isEmpty(safUri)) {
                    openFolderChooserDialog(mChooseSaveFolderActivityResultLauncher);
                } else {
                    sharedPreferences.edit().remove(getString(R.string.saf_uri_key)).apply();
                    useSafPreference.setChecked(false);
                    updateSummary(getString(R.string.custom_dir_key));
                }
                return false;
            });

            customDirPreference.setOnPreferenceClickListener(preference -> {
                openFolderChooserDialog(mChooseSaveFolderActivityResultLauncher);
                return false;
            });
        }

        // Must run before the visibility block below, because it sets mUseConcurrentCamera, which
        // that block reads.
        initVideoSize(ctx, videoSizePreference);
        initProfilesList(ctx);

        // Each of these keys may have custom handling in updateSummary, so they are refreshed once
        // at startup.
        updateSummary(getString(R.string.record_duration_key));
        updateSummary(getString(R.string.pref_snapshot_format_key));
        updateSummary(getString(R.string.snapshot_quality_key));
        updateSummary(getString(R.string.custom_recorder_multicam_video_size_key));
        updateSummary(getString(R.string.record_bitrate_key));
        updateSummary(getString(R.string.video_codec_record_key));
        updateSummary(getString(R.string.avc_codec_profile_record_key));
        updateSummary(getString(R.string.hevc_codec_profile_record_key));

        // Below Lollipop there are no folder-chooser launchers, so the log and custom recorder
        // categories are hidden.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            logCategory.setVisible(false);
            customRecorderPreferenceCategory.setVisible(false);
        } else {
            logDirPreference.setOnPreferenceClickListener(preference -> {
                openFolderChooserDialog(mChooseLogFolderActivityResultLauncher);
                return false;
            });
            // Logging is forced off when no log folder is saved, the same rule the log chooser
            // callback applies.
            String logUri = sharedPreferences.getString(getString(R.string.log_uri_key), null);
            if (TextUtils.isEmpty(logUri)) {
                logToFilePreference.setChecked(false);
            } else {
                logDirPreference.setSummary(logUri);
            }

            // The same visibility rules are repeated in onSharedPreferenceChanged for the custom
            // recorder key; both copies must change together. For example, with the custom encoder
            // on, no concurrent camera and codec "video/avc", the size list, bitrate, codec and
            // AVC profile show, while the multicam list and HEVC profile are hidden.
            boolean useCustomEncoder = MediaFileSettings.useCustomEncoder(ctx);
            boolean isAvc = "video/avc".equals(videoCodecPreference.getValue());
            videoSizePreference.setVisible(useCustomEncoder && !mUseConcurrentCamera);
            // The hint shows only when Utils.updateCustomResolutionHint returns true; that call
            // also updates the hint itself.
            customResolutionHintPreference.setVisible(useCustomEncoder && !mUseConcurrentCamera && Utils.updateCustomResolutionHint(ctx, customResolutionHintPreference));
            videoSizeMulticamPreference.setVisible(useCustomEncoder && mUseConcurrentCamera);
            videoBitratePreference.setVisible(useCustomEncoder);
            videoCodecPreference.setVisible(useCustomEncoder);
            avcCodecProfilePreference.setVisible(useCustomEncoder && isAvc);
            hevcCodecProfilePreference.setVisible(useCustomEncoder && !isAvc);
        }
    }

    /**
     * Keys without a branch here fall through to the base summary. The bitrate branch sets its own
     * summary and skips the base call.
     */
    @Override
    protected void updateSummary(final String key) {
        Context ctx = getCtx();
        if (ctx == null) {
            return;
        }

        if (ctx.getString(R.string.custom_dir_key).equals(key)) {
            Preference customDirPreference = findPreference(key);
            if (customDirPreference == null) {
                return;
            }

            // On O and later a saved SAF URI wins. Otherwise the DCIM hint is used, and if that is
            // empty too the summary is left unchanged.
            boolean set = false;
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
                String uri = sharedPreferences.getString(ctx.getString(R.string.saf_uri_key), null);
                if (!TextUtils.isEmpty(uri)) {
                    set = true;
                    customDirPreference.setSummary(uri);
                }
            }
            if (!set) {
                String dcimHint = MediaFileSettings.dcimHint();
                if (!TextUtils.isEmpty(dcimHint)) {
                    customDirPreference.setSummary(dcimHint);
                }
            }
        } else if (ctx.getString(R.string.pref_snapshot_format_key).equals(key)) {
            ListPreference snapshotFormat = findPreference(ctx.getString(R.string.pref_snapshot_format_key));
            ListPreference snapshotQuality = findPreference(ctx.getString(R.string.snapshot_quality_key));
            if (snapshotFormat == null || snapshotQuality == null) {
                return;
            }
            // Quality is hidden when the format is PNG, and shown for any other format.
            snapshotQuality.setVisible(!snapshotFormat.getValue().equals(ctx.getString(R.string.snapshot_png)));
            super.updateSummary(key);
        } else if (ctx.getString(R.string.record_duration_key).equals(key)) {
            EditTextPreference recordDurationPreference = findPreference(ctx.getString(R.string.record_duration_key));
            if (recordDurationPreference == null) {
                return;
            }
            // A missing, empty or zero duration is thrown as NumberFormatException so that one
            // handler removes the stored key. For example, "0" or a value too large for an int,
            // such as "99999999999", is removed. The base summary then shows whatever the
            // preference holds after removal.
            try {
                String text = recordDurationPreference.getText();
                if (text == null || text.isEmpty() || Integer.parseInt(text) == 0) {
                    throw new NumberFormatException();
                }
            } catch (NumberFormatException e) {
                PreferenceManager.getDefaultSharedPreferences(ctx).edit().remove(key).apply();
            }
            super.updateSummary(key);
        } else if (ctx.getString(R.string.record_bitrate_key).equals(key)) {
            EditTextPreference videoBitratePreference = findPreference(key);
            if (videoBitratePreference != null) {
                // The raw text is put into the kbps string, so an unset bitrate shows the format
                // with null filled in.
                videoBitratePreference.setSummary(ctx.getString(R.string.kbps, videoBitratePreference.getText()));
            }
        }
        else {
            super.updateSummary(key);
        }
    }

    /**
     * The chooser is another activity, so the SAF switch and folder summary are resynced from the
     * stored URI every time the screen returns.
     */
    @Override
    public void onResume() {
        super.onResume();

        Context ctx = getCtx();
        if (ctx == null) {
            return;
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        SwitchPreference useSafPreference = findPreference(ctx.getString(R.string.use_saf_key));
        if (useSafPreference == null) {
            return;
        }
        String safUri = sharedPreferences.getString(ctx.getString(R.string.saf_uri_key), null);
        useSafPreference.setChecked(safUri != null);
        updateSummary(ctx.getString(R.string.custom_dir_key));
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        // The base handler runs first; the branches below then adjust dependent preferences for
        // the changed key.
        super.onSharedPreferenceChanged(sharedPreferences, key);

        Context ctx = getCtx();
        if (ctx == null) {
            return;
        }

        if (ctx.getString(R.string.mp4rec_key).equals(key)) {
            // The permission is requested only when recording was just turned on and write access
            // is missing.
            if (MediaFileSettings.recordOn(ctx)) {
                // The launcher exists only where the request is made (M..P).
                if (!MediaFileSettings.writeAllowed(ctx) && mPermissionResultLauncher != null) {
                    mPermissionResultLauncher.launch(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
            }
        } else if (ctx.getString(R.string.split_record_key).equals(key)) {
            SwitchPreference splitRecordPreference = findPreference(ctx.getString(R.string.split_record_key));
            EditTextPreference durationPreferences = findPreference(ctx.getString(R.string.record_duration_key));
            if (splitRecordPreference == null || durationPreferences == null) {
                return;
            }
            durationPreferences.setEnabled(splitRecordPreference.isChecked());
        } else if (ctx.getString(R.string.log_to_file_key).equals(key)) {
            SwitchPreference logToFilePreference = findPreference(ctx.getString(R.string.log_to_file_key));
            if (logToFilePreference == null) {
                return;
            }
            String logUri = sharedPreferences.getString(ctx.getString(R.string.log_uri_key), null);
            // Turning logging on with no saved folder opens the chooser. The result handler turns
            // logging back off if no folder is obtained, and so does a chooser that can't open.
            if (logToFilePreference.isChecked() && TextUtils.isEmpty(logUri)) {
                // A false result means no app could open the chooser, so the switch is turned back
                // off at once.
                if (!openFolderChooserDialog(mChooseLogFolderActivityResultLauncher)) {
                    logToFilePreference.setChecked(false);
                }
            }
        } else if (ctx.getString(R.string.video_codec_record_key).equals(key)) {
            ListPreference avcCodecProfilePreference = findPreference(ctx.getString(R.string.avc_codec_profile_record_key));
            ListPreference hevcCodecProfilePreference = findPreference(ctx.getString(R.string.hevc_codec_profile_record_key));
            if (avcCodecProfilePreference == null || hevcCodecProfilePreference == null) {
                return;
            }
            // An unset codec counts as AVC. Each profile list shows only for its own MIME type, so
            // any other type hides both.
            String mime = sharedPreferences.getString(ctx.getString(R.string.video_codec_record_key), MediaFormat.MIMETYPE_VIDEO_AVC);
            avcCodecProfilePreference.setVisible(MediaFormat.MIMETYPE_VIDEO_AVC.equals(mime));
            hevcCodecProfilePreference.setVisible(MediaFormat.MIMETYPE_VIDEO_HEVC.equals(mime));
        } else if (ctx.getString(R.string.use_custom_recorder_key).equals(key)) {
            ListPreference videoSizePreference = findPreference(ctx.getString(R.string.custom_recorder_video_size_key));
            Preference customResolutionHintPreference = findPreference(ctx.getString(R.string.use_custom_recorder_hint_key));
            ListPreference videoSizeMulticamPreference = findPreference(ctx.getString(R.string.custom_recorder_multicam_video_size_key));
            EditTextPreference videoBitratePreference = findPreference(ctx.getString(R.string.record_bitrate_key));
            ListPreference videoCodecPreference = findPreference(ctx.getString(R.string.video_codec_record_key));
            ListPreference avcCodecProfilePreference = findPreference(ctx.getString(R.string.avc_codec_profile_record_key));
            ListPreference hevcCodecProfilePreference = findPreference(ctx.getString(R.string.hevc_codec_profile_record_key));

            if (videoSizePreference == null
                    || customResolutionHintPreference == null
                    || videoSizeMulticamPreference == null
                    || videoBitratePreference == null
                    || videoCodecPreference == null
                    || avcCodecProfilePreference == null
                    || hevcCodecProfilePreference == null
            ) {
                return;
            }
            // Same visibility rules as in onCreatePreferences, reapplied after the custom recorder
            // switch changes.
            boolean useCustomEncoder = MediaFileSettings.useCustomEncoder(ctx);
            boolean isAvc = "video/avc".equals(videoCodecPreference.getValue());

            videoSizePreference.setVisible(useCustomEncoder && !mUseConcurrentCamera);
            customResolutionHintPreference.setVisible(useCustomEncoder && !mUseConcurrentCamera && Utils.updateCustomResolutionHint(ctx, customResolutionHintPreference));
            videoSizeMulticamPreference.setVisible(useCustomEncoder && mUseConcurrentCamera);
            videoBitratePreference.setVisible(useCustomEncoder);
            videoCodecPreference.setVisible(useCustomEncoder);
            avcCodecProfilePreference.setVisible(useCustomEncoder && isAvc);
            hevcCodecProfilePreference.setVisible(useCustomEncoder && !isAvc);
        } else if (getString(R.string.custom_recorder_video_size_key).equals(key)) {
            final ListPreference videoSizePreference = findPreference(key);

            if (videoSizePreference == null) {
                return;
            }

            final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
            final String widthKey = getString(R.string.custom_recorder_width_key);
            final String heightKey = getString(R.string.custom_recorder_height_key);

            try {
                final int selectedResolutionNumber = Integer.parseInt(videoSizePreference.getValue());
                if (0 <= selectedResolutionNumber && selectedResolutionNumber < mRecordSizes.size()) {
                    editor.putInt(widthKey, mRecordSizes.get(selectedResolutionNumber).width);
                    editor.putInt(heightKey, mRecordSizes.get(selectedResolutionNumber).height);
                    editor.apply();
                } else {
                    editor.remove(widthKey).remove(heightKey).apply();
                }
            } catch (NumberFormatException e) {
                // java.lang.NumberFormatException: For input string: "" ("match stream")
                editor.remove(widthKey).remove(heightKey).apply();
            }

            // The hint depends on the chosen size, so it is recomputed here; its boolean result
            // decides visibility.
            Preference customResolutionHintPreference = findPreference(ctx.getString(R.string.use_custom_recorder_hint_key));
            if (customResolutionHintPreference != null) {
                customResolutionHintPreference.setVisible(Utils.updateCustomResolutionHint(ctx, findPreference(ctx.getString(R.string.use_custom_recorder_hint_key))));
            }

            // The base summary is applied directly to skip this class's own branches for this key.
            super.updateSummary(key);
        }
    }

    /**
     * A null launcher, which happens below Lollipop, is ignored.
     *
     * @return false when no app can open the chooser
     */
    public boolean openFolderChooserDialog(final ActivityResultLauncher<Uri> activityResultLauncher) {
        if (activityResultLauncher != null) {
            try {
                // Passing null opens the chooser with no starting folder.
                activityResultLauncher.launch(null);
            }
            catch (ActivityNotFoundException e) {
                return false;
            }
        }
        // A null launcher also returns true, so callers treat it like a chooser that opened.
        return true;
    }

    /**
     * Takes a persistable read and write grant so the folder stays usable after a restart, then
     * stores the URI string under the given key. Returns true only when both steps succeed. A null
     * URI or missing context returns false and changes nothing. A SecurityException shows a toast
     * and removes the key, so any earlier folder under that key is forgotten too.
     */
    private boolean onChooseFolderResult(final Uri uri, int uriKeyId) {
        boolean res = false;

        if (uri == null) {
            return res;
        }

        final Context ctx = getCtx();
        if (ctx == null) {
            return res;
        }

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        try {
            ctx.getContentResolver().takePersistableUriPermission(uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            sharedPreferences.edit().putString(getString(uriKeyId), uri.toString()).apply();
            res = true;
        } catch (SecurityException e) {
            Toast.makeText(ctx, R.string.saf_permission_failed, Toast.LENGTH_LONG).show();
            sharedPreferences.edit().remove(getString(uriKeyId)).apply();
        }
        return res;
    }

    /**
     * Fills both codec profile lists through Utils for the MIME type in the current settings; it
     * does nothing if either list is missing.
     */
    private void initProfilesList(Context ctx) {
        ListPreference avcCodecProfilePreference = findPreference(ctx.getString(R.string.avc_codec_profile_record_key));
        ListPreference hevcCodecProfilePreference = findPreference(ctx.getString(R.string.hevc_codec_profile_record_key));
        if (avcCodecProfilePreference == null || hevcCodecProfilePreference == null) {
            return;
        }

        String mimeType = MediaFileSettings.mimeType(ctx);
        Utils.initProfilesList(ctx, avcCodecProfilePreference, hevcCodecProfilePreference, mimeType);
    }

    /**
     * Builds the single-camera size list from every camera's record sizes, merged and sorted. On
     * Lollipop and later, when resolution checking is on, it keeps only sizes the AVC encoder
     * supports. It then restores the saved size or falls back to "match stream".
     */
    private void initVideoSize(Context ctx, ListPreference videoSizePreference) {
        Streamer.ConcurrentCameraMode mode = ConcurrentCameraSettings.mode(ctx);
        mUseConcurrentCamera = (mode != Streamer.ConcurrentCameraMode.OFF);

        List<CameraInfo> cameras = CameraRegistry.getCameraList(
                ctx,
                CameraSettings.isUsingCamera2(ctx)
        );
        // A TreeSet drops sizes that compare equal, so two cameras offering the same size add one
        // entry. descendingSet then reverses Streamer.Size's natural order.
        NavigableSet<Streamer.Size> common = new TreeSet<>();

        for (CameraInfo camera : cameras) {
            common.addAll(camera.recordSizes);
        }
        mRecordSizes.clear();
        mRecordSizes.addAll(common.descendingSet());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Custom encoder path supports limited set of sizes
            boolean limitResolution = VideoEncoderSettings.verifyResolution(ctx);
            // If no AVC encoder is found, the list stays unfiltered.
            if (limitResolution) {
                MediaCodecInfo codecInfo = MediaCodecUtils.selectCodec(MediaFormat.MIMETYPE_VIDEO_AVC);
                if (codecInfo != null) {
                    String mimeType = MediaFormat.MIMETYPE_VIDEO_AVC;
                    MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(mimeType);
                    MediaCodecInfo.VideoCapabilities videoCapabilities = capabilities.getVideoCapabilities();
                    List<Streamer.Size> customEncoderSizes = new ArrayList<>();
                    for (Streamer.Size size : mRecordSizes) {
                        if (videoCapabilities.isSizeSupported(size.width, size.height)) {
                            customEncoderSizes.add(size);
                        }
                    }
                    mRecordSizes.clear();
                    mRecordSizes.addAll(customEncoderSizes);
                }
            }
        }

        // Slot 0 is always "match stream"; size i goes into slot i + 1 with value "i". For
        // example, three sizes give entries [match stream, s0, s1, s2] and values [none, "0", "1",
        // "2"].
        final String[] entries = new String[1 + mRecordSizes.size()];
        final String[] values = new String[1 + mRecordSizes.size()];
        entries[0] = ctx.getString(R.string.match_stream);
        values[0] = ctx.getString(R.string.option_value_none);

        // With no sizes the value is set to none and the entries are left as they were, so the
        // summary comes from the existing entries.
        if (mRecordSizes.size() == 0) {
            videoSizePreference.setValue(ctx.getString(R.string.option_value_none));
            videoSizePreference.setSummary(videoSizePreference.getEntry());
        } else {
            videoSizePreference.setEnabled(true);

            Streamer.Size videoSize = MediaFileSettings.videoSize(ctx);
            boolean selectedFound = false;
            // The saved size is matched with equals; a match selects its index as the value.
            for (int i = 0; i < mRecordSizes.size(); ++i) {
                entries[i + 1] = mRecordSizes.get(i).toString();
                values[i + 1] = Integer.toString(i);
                if (mRecordSizes.get(i).equals(videoSize)) {
                    videoSizePreference.setValue(Integer.toString(i));
                    selectedFound = true;
                }
            }
            videoSizePreference.setEntries(entries);
            videoSizePreference.setEntryValues(values);

            // If the saved size is no longer offered, the stored width and height are removed and
            // the list falls back to "match stream".
            if (!selectedFound) {
                PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                        .remove(getString(R.string.custom_recorder_width_key))
                        .remove(getString(R.string.custom_recorder_height_key))
                        .apply();
                videoSizePreference.setValue(ctx.getString(R.string.option_value_none));
            }
            videoSizePreference.setSummary(videoSizePreference.getEntry());
        }
    }

    /**
     * Title shown for this settings screen.
     */
    @Override
    protected int getTitleRes() {
        return R.string.pref_activity_header_record;
    }
}
