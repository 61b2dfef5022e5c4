/*
 * Provides the shared base for the settings screens, giving each subclass common lifecycle
 * handling, summary refresh, dialog and toast management, and builders for preferences that are
 * not saved. The change listener is registered in onResume and removed in onPause, so summaries
 * follow stored values only while the screen is in front. A single dialog and a single toast are
 * kept in fields, and each new one replaces the previous one. The connection wizard is started
 * through a launcher registered in onCreate, and its callback shows a notice found in the
 * DataHolder singleton. sendCameraInfo gathers device, camera and codec details into one text
 * report and hands it to an e-mail chooser.
 */
package com.dorsara.streamer.preference;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.camera2.CameraManager;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.RequiresApi;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.dorsara.libcommon.CameraInfo;
import com.dorsara.libcommon.CameraRegistry;
import com.dorsara.libcommon.MediaCodecUtils;
import com.dorsara.libstream.Streamer;
import com.dorsara.streamer.R;
import com.dorsara.streamer.settingsutils.VideoEncoderSettings;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Subclasses supply the preference content and may override getTitleRes and isIncomingConnection.
 */
abstract public class PreferenceFragmentBase extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    protected static final String TAG = "Settings";

    /**
     * Set in onCreate; openConnectionWizard does nothing while this is still null.
     */
    private ActivityResultLauncher<Intent> mConnectionWizardActivityResultLauncher;

    /**
     * Holds the latest dialog shown through showDialog; it is dismissed before a replacement is
     * shown and again in onPause.
     */
    protected AlertDialog mAlert;

    /**
     * Holds the latest toast; dismissToast cancels it and resets the field to null.
     */
    protected Toast mToast;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered during creation, as the Activity Result API requires. The callback ignores
        // the result code and only reacts to a notice set in DataHolder while the wizard ran.
        mConnectionWizardActivityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), result -> {
                    if (DataHolder.getInstance().postWizardNotice == null) {
                        return;
                    }

                    // The result can arrive when the fragment has no context; the notice is then
                    // kept rather than lost.
                    Context context = getCtx();
                    if (context == null) {
                        return;
                    }

                    Toast.makeText(context, DataHolder.getInstance().postWizardNotice, Toast.LENGTH_LONG).show();

                    // Cleared after showing so the same notice is not shown twice.
                    DataHolder.getInstance().postWizardNotice = null;
                }
        );
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // No summary is touched when the fragment is not attached.
        if (getCtx() == null) {
            return;
        }
        updateSummary(key);
    }

    /**
     * A null key is ignored, so no summary is refreshed.
     */
    protected void updateSummary(String key) {
        if (key != null) {
            updateSummary(findPreference(key));
        }
    }

    /**
     * A list shows the label of its stored value, for example the entry "1080p" when the value
     * matches that entry's index; an edit field shows its raw text; other preference types are
     * left unchanged.
     */
    protected void updateSummary(Preference p) {
        if (p == null) {
            return;
        }

        if (p instanceof ListPreference) {
            ListPreference listPref = (ListPreference) p;
            listPref.setSummary(listPref.getEntry());
        } else if (p instanceof EditTextPreference) {
            EditTextPreference editTextPref = (EditTextPreference) p;
            editTextPref.setSummary(editTextPref.getText());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister call in onPause.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        // The title is set only under SettingsActivity; subclasses choose the text by overriding
        // getTitleRes.
        if (getActivity() instanceof SettingsActivity) {
            getActivity().setTitle(getTitleRes());
        }
    }

    @Override
    public void onPause() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
        // Closing the dialog and toast here keeps them from staying up after the screen is left.
        dismissDialog();
        dismissToast();
    }

    /**
     * Walks the stored keys, not the screen: preferences without a stored value, such as the
     * non-persistent buttons and hints built below, are left as they are, and stored keys with no
     * preference on this screen are skipped.
     */
    protected void enableAll(boolean isEnabled)
    {
        Map<String,?> keys = getPreferenceScreen().getSharedPreferences().getAll();
        for(Map.Entry<String,?> entry : keys.entrySet()) {
            Preference p = findPreference(entry.getKey());
            if(p != null) {
                p.setEnabled(isEnabled);
            }
        }
    }

    /**
     * Returns null when the fragment is not attached; callers check for that before using it.
     */
    protected Context getCtx() {
        Context context;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            context = getContext();
        } else {
            context = getActivity();
        }
        return context;
    }

    /**
     * Builds a dialog with a single OK button that closes it; nothing is shown without a context.
     */
    protected void showDialog(@StringRes int title, @StringRes int message) {
        Context context = getCtx();
        if (context != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, null)
                    .setCancelable(true);
            showDialog(builder);
        }
    }

    /**
     * Nothing is shown while the activity is missing or finishing, and any earlier dialog is
     * dismissed first so mAlert always refers to the one on screen.
     */
    protected void showDialog(AlertDialog.Builder builder) {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        dismissDialog();

        mAlert = builder.show();
    }

    private void dismissDialog() {
        if ((mAlert != null) && mAlert.isShowing()) {
            mAlert.dismiss();
        }
    }

    /**
     * Only SettingsActivity can show this dialog; under any other host the call does nothing.
     */
    protected void showRestartDialog(@StringRes int message) {
        Activity activity = getActivity();
        if (activity instanceof SettingsActivity) {
            ((SettingsActivity) activity).showRestartDialog(message);
        }
    }

    protected void showToast(@StringRes int messageId) {
        String message = getString(messageId);
        showToast(message);
    }

    /**
     * A null message or a missing context produces no toast.
     */
    protected void showToast(String message) {
        Context context = getCtx();
        if ((context == null) || (message == null)) {
            return;
        }
        final Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
        showToast(toast);
    }

    /**
     * Cancelling the earlier toast makes a new message replace it at once instead of waiting in
     * the queue.
     */
    protected void showToast(Toast toast) {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        dismissToast();
        mToast = toast;
        mToast.show();
    }

    private void dismissToast() {
        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }
    }

    /**
     * The argument is a string resource holding the address; if no app can open it, a toast
     * reports the missing browser.
     */
    protected void openLink(int link) {
        Uri page = Uri.parse(getString(link));
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, page));
        }
        catch (ActivityNotFoundException e) {
            showToast(getString(R.string.no_browser));
        }
    }

    // Collects device, camera and codec details and offers to send them by e-mail
    protected void sendCameraInfo() {
        // Nothing is collected or sent without a context.
        Context context = getCtx();
        if (context == null) {
            return;
        }
        // The first line reads manufacturer, model, hardware and API level separated by spaces,
        // ending with, for example, "API 33".
        StringBuilder builder = new StringBuilder();
        builder.append(Build.MANUFACTURER);
        builder.append(" ");
        builder.append(Build.MODEL);
        builder.append(" ");
        builder.append(Build.HARDWARE);
        builder.append(" API ");
        builder.append(Build.VERSION.SDK_INT);
        builder.append("\n");

        // The version text is fixed here and is not read from the installed package.
        builder.append("\nLarix Broadcaster ");
        builder.append("1.1.33");
        builder.append(" build ");
        builder.append(284);
        builder.append("\n");

        // The list requested with true is printed under the Camera2 heading, only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.append("\nCamera2 API:\n");
            List<CameraInfo> list = CameraRegistry.getCameraList(context, true);
            for (CameraInfo info : list) {
                builder.append(info.toString());
                builder.append("\n");
                // Each camera is followed by its physical cameras, one per line.
                for (CameraInfo physical : info.physicalCameras) {
                    builder.append(physical.toString());
                    builder.append("\n");
                }
            }
            // Applies from API 30; any failure adds its message to the report instead of ending
            // it.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                try {
                    CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
                    builder.append("\nConcurrent Camera Ids:\n");
                    // Each set of ids that can run together goes on one line, for example "0 1 ".
                    for (Set<String> ids : manager.getConcurrentCameraIds()) {
                        for (String id : ids) {
                            builder.append(id);
                            builder.append(" ");
                        }
                        builder.append("\n");
                    }
                } catch (Exception e) {
                    builder.append(e.getLocalizedMessage());
                    builder.append("\n");
                }
            }
        }

        // This list is added on every API level.
        builder.append("\nCamera API:\n");
        List<CameraInfo> list = CameraRegistry.getCameraList(context, false);
        for (CameraInfo info : list) {
            builder.append(info.toString());
            builder.append("\n");
        }

        // The codec sections are added only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            appendCodecCapabilities(builder, MediaFormat.MIMETYPE_VIDEO_AVC, VideoEncoderSettings.AVC_PROFILES, VideoEncoderSettings.AVC_LEVELS);
            appendCodecCapabilities(builder, MediaFormat.MIMETYPE_VIDEO_HEVC, VideoEncoderSettings.HEVC_PROFILES, VideoEncoderSettings.HEVC_LEVELS);
        }

        // The message/rfc822 type limits the chooser to mail apps; if none is found, a toast says
        // so.
        Intent email = new Intent(Intent.ACTION_SEND);
        email.putExtra(Intent.EXTRA_EMAIL, new String[]{"sales@company.example"});
        email.putExtra(Intent.EXTRA_SUBJECT, "Debug details");
        email.putExtra(Intent.EXTRA_TEXT, builder.toString());
        email.setType("message/rfc822");
        try {
            startActivity(Intent.createChooser(email, null));
        } catch (ActivityNotFoundException e) {
            showToast(R.string.no_email);
        }
    }

    /**
     * Appends nothing when no codec is selected for the MIME type. Otherwise it lists each 16:9
     * size, then the same sizes in portrait, then the supported profiles.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void appendCodecCapabilities(StringBuilder builder, String mime, Map<Integer, String> profiles, Map<Integer, String> levels) {
        MediaCodecInfo codecInfo = MediaCodecUtils.selectCodec(mime);
        if (codecInfo == null) {
            return;
        }
        builder.append("\n");
        builder.append(mime);
        builder.append(":\n");
        MediaCodecInfo.CodecCapabilities caps = codecInfo.getCapabilitiesForType(mime);
        MediaCodecInfo.VideoCapabilities vidCaps = caps.getVideoCapabilities();
        for (Streamer.Size size : VideoEncoderSettings.SIZES_16x9) {
            // Each line holds a size and its support flag, for example "1280x720 true".
            builder.append(String.format(Locale.ENGLISH, "%1$dx%2$d %3$b\n", size.width, size.height, vidCaps.isSizeSupported(size.width, size.height)));
        }
        builder.append("\n");
        // Portrait orientation: same sizes with width and height swapped
        for (Streamer.Size size : VideoEncoderSettings.SIZES_16x9) {
            // The format prints the height first and the support check swaps its arguments, so
            // 1280x720 becomes "720x1280" tested as 720 wide by 1280 high.
            builder.append(String.format(Locale.ENGLISH,"%2$dx%1$d %3$b\n", size.width, size.height, vidCaps.isSizeSupported(size.height, size.width)));
        }
        builder.append("\n");
        // Profiles absent from the map are skipped; a level absent from its map is printed as
        // "null" by String.format.
        for (MediaCodecInfo.CodecProfileLevel pl : caps.profileLevels) {
            String profileStr = profiles.get(pl.profile);
            if (profileStr != null) {
                builder.append(String.format("%1$s (max %2$s)\n", profileStr, levels.get(pl.level)));
            }
        }
    }

    /**
     * Clearing the notice before the launch means the result callback shows only a notice set
     * during this run of the wizard.
     */
    protected void openConnectionWizard(boolean incomingSource, boolean isNdi) {
        if (mConnectionWizardActivityResultLauncher == null) {
            return;
        }

        // Only the extra-large size class counts as a tablet and opens the tablet holder; large
        // screens get the plain wizard.
        int screen_type_mask = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        boolean isTablet = screen_type_mask == Configuration.SCREENLAYOUT_SIZE_XLARGE;

        DataHolder dataHolder = DataHolder.getInstance();
        dataHolder.postWizardNotice = null;

        Intent intent = new Intent(getActivity(),
                isTablet ? ConnectionWizardTabletHolder.class:ConnectionWizard.class);
        // These extras tell the wizard whether the source is incoming and whether it uses NDI.
        intent.putExtra("incoming_connection", incomingSource);
        intent.putExtra("ndi_source", isNdi);
        mConnectionWizardActivityResultLauncher.launch(intent);
    }

    /**
     * Only SettingsActivity can quit the app; under any other host the call does nothing.
     */
    protected void quitApp() {
        FragmentActivity activity = getActivity();
        if (activity instanceof SettingsActivity) {
            ((SettingsActivity) activity).quitApp();
        }
    }

    /**
     * Both titled overloads build through the three-argument form and then set the title.
     */
    protected Preference buttonPreference(Context context, String key, @StringRes int titleId, Preference.OnPreferenceClickListener listener) {
        Preference pref = buttonPreference(context, key, listener);
        pref.setTitle(titleId);
        return pref;
    }

    protected Preference buttonPreference(Context context, String key, String title, Preference.OnPreferenceClickListener listener) {
        Preference pref = buttonPreference(context, key, listener);
        pref.setTitle(title);
        return pref;
    }

    /**
     * The preference only reacts to clicks: being non-persistent, it never writes to
     * SharedPreferences, so enableAll never reaches it.
     */
    protected Preference buttonPreference(Context context, String key, Preference.OnPreferenceClickListener listener) {
        Preference pref = new Preference(context);
        pref.setKey(key);
        pref.setOnPreferenceClickListener(listener);
        pref.setPersistent(false);
        return pref;
    }

    /**
     * A text-only row that is not persistent; callers pass the visibility so a hint can start
     * hidden and be shown later.
     */
    protected Preference hintPreference(Context context, String key, @StringRes int summaryId, boolean visible) {
        Preference pref = new Preference(context);
        pref.setKey(key);
        pref.setPersistent(false);
        pref.setSummary(summaryId);
        pref.setVisible(visible);
        return pref;
    }

    /**
     * A nested, non-persistent screen that opens the named fragment class when tapped.
     */
    protected PreferenceScreen subFragmentPreference(Context context, String fragmentName, @StringRes int titleId) {
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(context);
        screen.setFragment(fragmentName);
        screen.setTitle(titleId);
        screen.setPersistent(false);
        return screen;
    }

    /**
     * The array holds string resource ids of preference keys; keys not present on this screen are
     * skipped.
     */
    protected void setOnPreferenceChangeListener(Context context, int[] settings, Preference.OnPreferenceChangeListener listener) {
        for (int setting : settings) {
            Preference pref = findPreference(context.getString(setting));
            if (pref != null) {
                pref.setOnPreferenceChangeListener(listener);
            }
        }
    }

    /**
     * Default title shown under SettingsActivity; subclasses override it to show their own.
     */
    protected int getTitleRes() {
        return R.string.title_activity_settings;
    }

    /**
     * Defaults to false; subclasses that handle incoming sources override it.
     */
    protected boolean isIncomingConnection() {
        return false;
    }
}
