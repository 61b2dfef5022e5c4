/*
 * Builds and updates a tabbed quick-settings panel over the streaming view, with camera, display,
 * layers, audio, stats and log pages whose controls are created in code inside containers taken
 * from the view binding. Settings controls report changes through the CameraOptionsListener
 * callbacks, and layer checkboxes also write their active flag to the ObjectBox store. The
 * three-argument constructor builds only the audio page with audio, stats and log tabs; the full
 * constructor then adds the camera, display and layers pages and rebuilds the tab row. Afterwards
 * the owner pushes state back in through changeCamera, updateTorch, updateZoom,
 * updateConcurrentCamera, onLock and the audio and connection updates, which find controls again
 * by view ids kept in fields. removeAllViews tears the panel down and detaches it from the event
 * log.
 */
package com.dorsara.streamer.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioRecordingConfiguration;
import android.media.MicrophoneInfo;
import android.media.audiofx.AudioEffect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.text.HtmlCompat;

import com.google.android.material.tabs.TabLayout;
import com.dorsara.libcommon.CameraInfo;
import com.dorsara.libstream.FocusMode;
import com.dorsara.libstream.Streamer;
import com.dorsara.streamer.ImageLayerConfig;
import com.dorsara.streamer.ImageLayerConfig_;
import com.dorsara.streamer.ObjectBox;
import com.dorsara.streamer.R;
import com.dorsara.streamer.WebLayerConfig;
import com.dorsara.streamer.WebLayerConfig_;
import com.dorsara.streamer.cameramanager.CameraListHelper;
import com.dorsara.streamer.databinding.StreamerBinding;
import com.dorsara.streamer.log.EventLog;
import com.dorsara.streamer.preference.PreferenceFragmentImageLayerWeb;
import com.dorsara.streamer.preference.Utils;
import com.dorsara.streamer.settingsutils.AudioSettings;
import com.dorsara.streamer.settingsutils.LensSettings;
import com.dorsara.streamer.settingsutils.MediaFileSettings;

import io.objectbox.Box;
import io.objectbox.query.Query;
import io.objectbox.query.QueryBuilder;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public class QuickSettingsPopup {
    /**
     * Callbacks to the owner, called from view listeners on the UI thread. onCameraOptionChange
     * carries a preference key and the chosen value string, onFocus a camera2 AF mode and a
     * distance in diopters, onFlip a camera id with a physical id or null, and
     * onConcurrentCameraSelect a camera id or null for all cameras.
     */
    public interface CameraOptionsListener {
        void onCameraOptionChange(String key, String newValue);
        void onOptionSetChange(String key, HashSet<Long> newSet);
        void onOptionChange(String key, boolean newValue);
        void flashClick();
        void onZoom(float zoomValue);
        void onGain(float gain, boolean isFinal);
        void onFocus(int mode, float distance);
        void onFlip(String camid, String physicalCamId);
        void onConcurrentCameraSelect(String cameraId);
        void onWebLayerChange(String layerId, boolean enable);
        void onSetPreferredAudioDevice(AudioDeviceInfo device);
    }

    private final String TAG = "PopupCameraOptions";

    @NonNull
    private final Context mContext;

    /**
     * Scroll pages indexed by the page constants below; the order of the adds in the constructor
     * must match them, because tab ids are used directly as indexes into this list.
     */
    private final List<ScrollView> mPages = new ArrayList<>();
    /**
     * Page indexes shared by mPages, mContainers and the tab ids. Only 0 to 3 have an entry in
     * mContainers; the stats and log pages hold a single TextView instead.
     */
    private final int CAMERA_PAGE = 0;
    private final int DISPLAY_PAGE = 1;
    private final int LAYERS_PAGE = 2;
    private final int AUDIO_PAGE = 3;
    private final int STATS_PAGE = 4;
    private final int LOG_PAGE = 5;
    private final List<LinearLayout> mContainers = new ArrayList<>();
    private final TabLayout mTabContainer;
    private final TextView mStatsText;
    private final TextView mLogText;
    /**
     * Set by addLayersSection and addWebLayersSection when the store holds layers; addTabs reads
     * them, so the layers page must be built before the tabs.
     */
    private boolean mHasLayers = false;
    private boolean mHasWebLayers = false;
    private final CameraOptionsListener mListener;

    /**
     * Preference keys and values read from string resources; the option listeners compare incoming
     * keys and radio values against them, so they must equal the strings used in the matching
     * resource arrays.
     */
    public final String focusKey;
    public final String focusAuto;
    public final String focusInfinity;
    public final String focusManual;
    public final String awbKey;
    public final String awbOff;
    public final String antiFlickerKey;
    public final String exposureKey;
    public final String colorTemperatureKey;
    public String lockFocusKey;
    public String lockExposureKey;
    public String lockWbKey;
    public final String gridKey;
    public final String safeMarginsKey;
    public final String aecKey;
    public final String agcKey;
    public final String nsKey;

    /**
     * Saved enable states of the three voice effects, read once at construction and used as the
     * initial switch states.
     */
    private final boolean aecValue;
    private final boolean agcValue;
    private final boolean nsValue;

    /**
     * Ids of image layers marked active; the layers checkbox group edits this set in place and
     * hands the same instance to onOptionSetChange. mWebOverlays below plays the same role for web
     * layers.
     */
    @NonNull
    private final HashSet<Long> mOverlays = new HashSet<>();
    @NonNull
    private final HashSet<Long> mWebOverlays = new HashSet<>();
    /**
     * True when the camera2 API is in use; selects the camera2 resource arrays, the manual focus
     * and colour temperature rows and the lock section. It stays false after the three-argument
     * constructor.
     */
    private boolean mUseCamera2;
    /**
     * Current camera2 AF mode and focus distance as last sent or received; the distance is in
     * diopters, so labels show 1 / distance as meters and 0 means infinity.
     */
    private int mFocusMode21;
    private float mFocusDistance21;
    private String mCamId;
    private String mPhysicalId;
    /**
     * Per-lens settings for the current camera, fetched again on each camera change; awbFactor and
     * focusLocked are read from it and the colour slider writes awbFactor back.
     */
    private LensSetup mSettingsHolder;
    private String focusValue;
    private String awbValue;
    private String antiFlickerValue;
    private int exposureValue;
    private int colorTemperatureValue;
    private boolean gridValue;
    private boolean safeMarginsValue;
    /**
     * Display density used to turn dp into pixels in addSpace and addSection.
     */
    private final float mScale;
    /**
     * Main-thread handler; event log lines are posted here before they touch the log view.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Types of the voice-processing effects the device reports, filled once in the constructor;
     * decides which effect switches addAudioFx shows.
     */
    private final HashSet<UUID> mAvailableEffects = new HashSet<>();
    /**
     * Input gain in dB; the slider produces values from -40 to +10 and resetGain sets it to 0.
     */
    private float mGainDb;
    /**
     * Gain slider maximum; over a 50 dB span this makes one slider step equal 1 dB.
     */
    private static final int GAIN_STEPS = 50;

    /**
     * The negative subpattern only supplies a prefix and suffix, so -12.5 prints as "-12.5dB" and
     * 5 prints as "+5.0dB". Zero never reaches this format; updateGainText uses a resource string
     * for it.
     */
    private static final NumberFormat gainFmt = new DecimalFormat("+#,#0.0dB;-#dB");

    /** Constructs a QuickSettingsPopup.
     * @param ctx Context reference
     * @param binding root view
     * @param listener interface to receive all of QuickSettingsPopup callback events
     */
    public QuickSettingsPopup(@NonNull Context ctx, @NonNull StreamerBinding binding, @NonNull CameraOptionsListener listener) {
        // Sets up the audio-only panel: the page and container lists come first because
        // setupDarkTheme and addTabs walk them, then keys, effect states and gain, then the log
        // listener, audio page, log text and tabs.
        mContext = ctx;
        mTabContainer = binding.quickSettingsTabs;
        mContainers.add(binding.containerCamera);
        mContainers.add(binding.containerDisplay);
        mContainers.add(binding.containerLayers);
        mContainers.add(binding.containerAudio);
        mPages.add(binding.cameraPage);
        mPages.add(binding.displayPage);
        mPages.add(binding.layersPage);
        mPages.add(binding.audioPage);
        mPages.add(binding.statsPage);
        mPages.add(binding.logPage);
        mStatsText = binding.statsText;
        mLogText = binding.logText;
        mListener = listener;
        focusKey = mContext.getString(R.string.focus_mode_key);
        focusAuto = mContext.getString(R.string.focus_mode_continuous_video);
        focusInfinity = mContext.getString(R.string.focus_mode_infinity);
        focusManual = mContext.getString(R.string.focus_mode_manual);
        awbKey = mContext.getString(R.string.awb_mode_key);
        awbOff = mContext.getString(R.string.awb_mode_off);
        antiFlickerKey = mContext.getString(R.string.antibanding_mode_key);
        exposureKey = mContext.getString(R.string.exposure_compensation_key);
        colorTemperatureKey = mContext.getString(R.string.color_temperature_factor);
        lockFocusKey = mContext.getString(R.string.tap_locks_focus_key);
        lockExposureKey = mContext.getString(R.string.tap_locks_exposure_key);
        lockWbKey = mContext.getString(R.string.tap_locks_wb_key);
        gridKey = mContext.getString(R.string.show_grid_key);
        safeMarginsKey = mContext.getString(R.string.show_safe_margins_key);

        aecKey = mContext.getString(R.string.audio_fx_aec_key);
        agcKey = mContext.getString(R.string.audio_fx_agc_key);
        nsKey = mContext.getString(R.string.audio_fx_ns_key);

        // Only effect types that AudioSettings classes as VOIP are kept; a type listed by several
        // descriptors is stored once in the set.
        AudioEffect.Descriptor[] descriptors = AudioEffect.queryEffects();
        for (AudioEffect.Descriptor desc : descriptors) {
            if (AudioSettings.isVOIPEffect(desc.type)) {
                mAvailableEffects.add(desc.type);
            }
        }

        // The saved states are read for all three effects, even ones the device lacks; only
        // available ones get a switch.
        aecValue = AudioSettings.audioEffect(ctx, AudioEffect.EFFECT_TYPE_AEC);
        agcValue = AudioSettings.audioEffect(ctx, AudioEffect.EFFECT_TYPE_AGC);
        nsValue = AudioSettings.audioEffect(ctx, AudioEffect.EFFECT_TYPE_NS);

        mScale = mContext.getResources().getDisplayMetrics().density;
        setupDarkTheme();
        mGainDb = AudioSettings.audioGainDb(mContext);

        // Each line is posted to the main looper before it touches the log view, whichever thread
        // the event log calls from; removeAllViews removes this listener and any posted lines.
        EventLog.getInstance().setListener(s -> mHandler.post(() -> addLogLine(s)));

        addAudioPage();
        // The file-log hint, when shown, goes in before the lines the event log already holds.
        setLogText(ctx);
        addTabs(true);
    }

    /**
     *
     * @param context context to access resources
     * @param parent layout to which QuickSettingsPopup will be attached
     * @param listener interface to receive QuickSettingsPopup callback events
     * @param cameraInfoMap map of all supported camera devices
     * @param camId active camera id
     * @param physicalCamId active physical camera id
     * @param activeUuids a List of enabled active camera uuids
     * @param torchOn is torch enabled or not
     * @param isCamera2 is Camera2 API used or not
     * @param activeFocusMode active focus mode
     * @param concurrentCameraInfo concurrent camera mode and its cameras
     */
    public QuickSettingsPopup(@NonNull Context context, @NonNull StreamerBinding parent,
                              @NonNull CameraOptionsListener listener,
                              Map<String, CameraInfo> cameraInfoMap,
                              String camId,
                              String physicalCamId,
                              List<String> activeUuids,
                              boolean torchOn,
                              boolean isCamera2,
                              FocusMode activeFocusMode,
                              Streamer.ConcurrentCameraInfo concurrentCameraInfo) {

        // Runs the audio-only setup first, then stores camera state; the camera fields must be set
        // before getActiveCameraSettings and the find helpers, which read mUseCamera2, mCamId and
        // mPhysicalId.
        this(context, parent, listener);
        mUseCamera2 = isCamera2;
        mActiveUuids = activeUuids;
        mFocusMode21 = activeFocusMode.focusMode;
        mFocusDistance21 = activeFocusMode.focusDistance;
        mCameraInfoMap = cameraInfoMap;
        mCamId = camId;
        mPhysicalId = physicalCamId;
        mSettingsHolder = getActiveCameraSettings();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        try {
            focusValue = findFocusModePreferenceValue(activeFocusMode);
            awbValue = findAwbPreferenceValue(activeFocusMode);
            antiFlickerValue = findAntiFlickerPreferenceValue(activeFocusMode);
            exposureValue = activeFocusMode.exposureCompensation;
            colorTemperatureValue = mSettingsHolder.awbFactor;
            gridValue = sharedPreferences.getBoolean(gridKey,
                    Boolean.parseBoolean(context.getString(R.string.show_grid_default)));
            safeMarginsValue = sharedPreferences.getBoolean(safeMarginsKey,
                    Boolean.parseBoolean(context.getString(R.string.show_safe_margins_default)));
        } catch (NumberFormatException e) {
            // values not read yet keep their defaults
        }

        // Must be set before addCameraPage, whose flip and concurrent sections and lock-section
        // check read the concurrent mode.
        mConcurrentCameraInfo = concurrentCameraInfo;

        // The layers page is built before addTabs(false) because it sets the flags deciding
        // whether a layers tab exists.
        addCameraPage(torchOn);
        addDisplayPage();
        addLayersPage();

        // The delegated constructor already added the audio-only tab set; it is replaced with the
        // full set (and its listener) now that the camera pages exist.
        mTabContainer.clearOnTabSelectedListeners();
        mTabContainer.removeAllTabs();
        addTabs(false);
    }

    /**
     * Gives the four containers, the stats and log text and the tab row one background colour
     * matching the night-mode setting.
     */
    private void setupDarkTheme() {
        int bkgLight, bkgDark;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            bkgLight = mContext.getColor(android.R.color.background_light); // tab backgrounds and light mode
            bkgDark = mContext.getColor(android.R.color.background_dark);
        } else {
            bkgLight = mContext.getResources().getColor(android.R.color.background_light);
            bkgDark = mContext.getResources().getColor(android.R.color.background_dark);
        }
        // When night mode is undefined neither case matches and the backgrounds are left
        // unchanged.
        int nightModeFlags = mContext.getResources().getConfiguration().uiMode &
                Configuration.UI_MODE_NIGHT_MASK;
        switch (nightModeFlags) {
            case Configuration.UI_MODE_NIGHT_YES:
                for (LinearLayout container : mContainers) {
                    container.setBackgroundColor(bkgDark);
                }
                mStatsText.setBackgroundColor(bkgDark);
                mLogText.setBackgroundColor(bkgDark);
                mTabContainer.setBackgroundColor(bkgDark);
                break;

            case Configuration.UI_MODE_NIGHT_NO:
                for (LinearLayout container : mContainers) {
                    container.setBackgroundColor(bkgLight);
                }
                mStatsText.setBackgroundColor(bkgLight);
                mLogText.setBackgroundColor(bkgLight);
                mTabContainer.setBackgroundColor(bkgLight);
                break;
        }
    }

    /**
     * The tab id is a page index, which the selection listener uses to pick the page in mPages.
     */
    private TabLayout.Tab addTab(int id, int text) {
        TabLayout.Tab tab = mTabContainer.newTab();
        tab.setId(id);
        tab.setText(text);
        mTabContainer.addTab(tab);
        return tab;
    }

    /**
     * Camera and display tabs, plus layers when any layer exists, appear only in the full setup;
     * stats and log always appear. The first tab added becomes the selected one.
     */
    private void addTabs(boolean useMicTab) {
        TabLayout.Tab selected;
        if (!useMicTab) {
            selected = addTab(CAMERA_PAGE, R.string.quick_settings_tab_camera);
            addTab(DISPLAY_PAGE, R.string.quick_settings_tab_display);
            if (mHasLayers || mHasWebLayers) {
                addTab(LAYERS_PAGE, R.string.quick_settings_tab_layers);
            }
            addTab(AUDIO_PAGE, R.string.quick_settings_tab_audio);
        } else {
            selected = addTab(AUDIO_PAGE, R.string.quick_settings_tab_audio);
        }
        addTab(STATS_PAGE, R.string.quick_settings_tab_stats);
        addTab(LOG_PAGE, R.string.quick_settings_tab_log);

        // The listener is added only after selectTab, so the first page is made visible by hand
        // here.
        mTabContainer.selectTab(selected);
        for (ScrollView page : mPages) {
            page.setVisibility(View.INVISIBLE);
        }
        mPages.get(selected.getId()).setVisibility(View.VISIBLE);

        // One page is visible at a time: every page is hidden and the one whose index equals the
        // tab id is shown.
        mTabContainer.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            public void onTabSelected(TabLayout.Tab tab) {
                for (ScrollView page : mPages) {
                    page.setVisibility(View.INVISIBLE);
                }
                mPages.get(tab.getId()).setVisibility(View.VISIBLE);
            }
            public void onTabReselected(TabLayout.Tab tab) {}
            public void onTabUnselected(TabLayout.Tab tab) {}
        });
    }

    /**
     * Adds the camera controls top to bottom; each add call appends to the camera container, so
     * the call order is the on-screen order.
     */
    private void addCameraPage(boolean torchOn) {
        final LinearLayout container = mContainers.get(CAMERA_PAGE);

        addCameraFlipSection();
        addConcurrentCameraSelectSection();

        addSpace(container, 8);
        addTorch(container, torchOn);

        addSpace(container, 8);
        addExposureBar(container, exposureValue);

        addSpace(container, 8);
        addZoomBar(container);

        addSpace(container, 8);
        // In camera2 mode the focus group uses the literal key focus_mode_camera2 instead of
        // focusKey, so its clicks are handled inside addOptionsGroup and sent through onFocus
        // rather than onCameraOptionChange.
        if (mUseCamera2) {
            mFocusModeSelectorId =
                    addOptionsGroup(container, "focus_mode_camera2", R.string.focus_mode_title,
                            R.array.focus_mode_entries_camera2,
                            R.array.focus_mode_values_camera2, focusValue, true, false);
            addFocusDistanceBar();
            mFixedFocusHintId = addHint(container, R.string.focus_mode_title, R.string.focus_fixed);
            mLockedFocusHintId = addHint(container, R.string.focus_mode_title, R.string.selector_locked);
            // Passes false because the focus header switch starts off, so the manual distance row
            // stays hidden until the header is expanded.
            showFocusControls(getActiveCameraInfo(), false);
        } else {
            addOptionsGroup(container, focusKey, R.string.focus_mode_title,
                    R.array.focus_mode_entries, R.array.focus_mode_values, focusValue, true, false);
        }

        addSpace(container, 8);
        if (mUseCamera2) {
            // The colour temperature row and the lock hint are added right after the AWB group;
            // showAwbControls then chooses between the selector and the lock hint.
            mAwbSelectorId = addOptionsGroup(container, awbKey, R.string.awb_mode_title,
                    R.array.awb_mode_entries_camera2, R.array.awb_mode_values_camera2, awbValue, true, false);
            addColorTemperatureBar(colorTemperatureValue);
            mLockedAwbHintId = addHint(container, R.string.awb_mode_title, R.string.selector_locked);
            showAwbControls(getActiveCameraInfo(), false);
        } else {
            mAwbSelectorId = addOptionsGroup(container, awbKey, R.string.awb_mode_title,
                    R.array.awb_mode_entries, R.array.awb_mode_values, awbValue, true, false);
        }

        addSpace(container, 8);
        mAntiFlickerSelectorId = addOptionsGroup(container, antiFlickerKey, R.string.antibanding_mode_title,
                R.array.antibanding_mode_entries,
                R.array.antibanding_mode_values, antiFlickerValue, true, !mUseCamera2);

        if (mUseCamera2 && mConcurrentCameraInfo.mode == Streamer.ConcurrentCameraMode.OFF) {
            addSpace(container, 16);
            addSection(container);
            addSpace(container, 8);
            addLockSection();
        }
    }

    /**
     * Two switches whose toggles go to onOptionChange with the grid and safe-margin keys; their
     * initial states come from shared preferences read in the full constructor.
     */
    private void addDisplayPage() {
        final LinearLayout container = mContainers.get(DISPLAY_PAGE);

        addSpace(container, 8);
        addSwitch(container, gridKey, R.string.show_grid_popup_title, gridValue);
        addSpace(container, 8);
        addSwitch(container, safeMarginsKey, R.string.show_safe_margins_popup_title, safeMarginsValue);
    }

    private void addLayersPage() {
        addLayersSection();
        addWebLayersSection();
    }

    /**
     * Refills mAudioDevices with the input devices, keyed by id as a string; returns without
     * clearing when no AudioManager is available.
     */
    private void getAudioDevices() {
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            return;
        }
        mAudioDevices.clear();
        AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS);
        for (AudioDeviceInfo device : devices) {
            // Remote-submix and telephony inputs are left out of the selectable list.
            if (device.getType() == AudioDeviceInfo.TYPE_REMOTE_SUBMIX
                    || device.getType() == AudioDeviceInfo.TYPE_TELEPHONY) {
                continue;
            }
            mAudioDevices.put(Integer.toString(device.getId()), device);
        }
    }

    /**
     * Formats a device as id, product name and bracketed type, plus the address on API 28+ when it
     * is non-empty; id 7 gives "7: name [TYPE]". A null device gives an empty string.
     */
    private String toString(AudioDeviceInfo device) {
        if (device == null) {
            return "";
        }
        String result = device.getId() + ": " + device.getProductName().toString()
                + " [" + audioDeviceType(device.getType()) + "]";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !TextUtils.isEmpty(device.getAddress())) {
            result += " " + device.getAddress();
        }
        return result;
    }

    /**
     * Looks the type up in the AudioSettings name table; a missing table or an unlisted type gives
     * UNKNOWN.
     */
    private static String audioDeviceType(int type) {
        String result = AudioSettings.AUDIO_DEVICE_TYPE_23 != null ?
                AudioSettings.AUDIO_DEVICE_TYPE_23.get(type) : null;
        return result == null ? "UNKNOWN" : result;
    }

    /**
     * Builds the audio page: gain slider, reset hint, effect switches and, on API 24+ with at
     * least one usable input, the routing section. The stored view ids let the reset hint and
     * later updates find these views.
     */
    private void addAudioPage() {
        final LinearLayout container = mContainers.get(AUDIO_PAGE);

        addGainBar(container);
        addSpace(container, 8);
        // A hint with no header; double-clicking its text resets the gain just as double-clicking
        // the gain label does. The views are looked up by id at click time.
        addHint(container, R.string.input_gain_reset_hint, new DoubleClickListener() {
            @Override
            public void onDoubleClick() {
                final SeekBar slider = container.findViewById(mGainSliderId);
                final TextView text = container.findViewById(mGainTextId);
                if (slider != null && text != null) {
                    resetGain(slider, text);
                }
            }
        });

        addAudioFx(container);

        // Without routing mAudioDevices stays empty, which makes the recording and microphone
        // update methods skip their device parts.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return;
        }
        getAudioDevices();
        if (mAudioDevices.isEmpty()) {
            return;
        }
        addAudioRouting(container);
    }

    /**
     * Adds a header and one switch per available voice effect, or nothing when none is available,
     * then always a collapsible hint for the effects in use.
     */
    private void addAudioFx(final LinearLayout container) {
        if (!mAvailableEffects.isEmpty()) {
            addSpace(container, 16);
            addSection(container);
            addHeader(container, R.string.audio_fx_title);

            if (mAvailableEffects.contains(AudioEffect.EFFECT_TYPE_AEC)) {
                addSpace(container, 8);
                addSwitch(container, aecKey, R.string.audio_fx_aec_title, aecValue);
            }
            if (mAvailableEffects.contains(AudioEffect.EFFECT_TYPE_AGC)) {
                addSpace(container, 8);
                addSwitch(container, agcKey, R.string.audio_fx_agc_title, agcValue);
            }
            if (mAvailableEffects.contains(AudioEffect.EFFECT_TYPE_NS)) {
                addSpace(container, 8);
                addSwitch(container, nsKey, R.string.audio_fx_ns_title, nsValue);
            }
        }

        addSpace(container, 8);
        // The hint text is filled in by onAudioRecordingConfigurationChanged; child 1 of this
        // wrapper is its TextView.
        mAudioFxHintId = addHint(container, mContext.getString(R.string.active_audio_effects), "", true, null);
    }

    /**
     * Adds the input-routing section: a hint for the active input, a selector of inputs and, on
     * API 29+, a microphone hint.
     */
    private void addAudioRouting(final LinearLayout container) {
        addSpace(container, 16);
        addSection(container);
        addHeader(container, R.string.audio_routing_title);
        addSpace(container, 8);

        mAudioInputHintId = addHint(container, mContext.getString(R.string.active_audio_input), "", true, null);
        addSpace(container, 8);
        addAudioInputs(container);

        // These views stay hidden until a recording configuration arrives and
        // onAudioRecordingConfigurationChanged fills and shows them.
        container.findViewById(mAudioFxHintId).setVisibility(View.GONE);
        container.findViewById(mAudioInputHintId).setVisibility(View.GONE);
        container.findViewById(mAudioInputSelectorId).setVisibility(View.GONE);

        // mMicrophoneInfoHintId is set only on API 29+, and setActiveMicrophonesInfo looks the
        // hint up by it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            addSpace(container, 8);
            mMicrophoneInfoHintId = addHint(container, mContext.getString(R.string.active_microphones), "", true, null);
            container.findViewById(mMicrophoneInfoHintId).setVisibility(View.GONE);
        }
    }

    /**
     * Builds the selector from mAudioDevices in map order, with labels from toString and values
     * from the device ids, so a click maps back through the same map.
     */
    private void addAudioInputs(final LinearLayout container) {
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            return;
        }

        List<String> entries = new ArrayList<>();
        List<String> values = new ArrayList<>();
        for (AudioDeviceInfo inputDevice : mAudioDevices.values()) {
            entries.add(toString(inputDevice));
            values.add(Integer.toString(inputDevice.getId()));
        }

        String[] entriesArray = entries.toArray(new String[0]);
        String[] valuesArray = values.toArray(new String[0]);

        // With a null active value no input starts checked.
        mAudioInputSelectorId = addOptionsGroup(container,
                audioInputKey, mContext.getString(R.string.preferred_audio_input), entriesArray, valuesArray,
                null, true, true);
    }

    private void addHeader(final LinearLayout container, int titleId) {
        addSpace(container, 8);
        TextView header = new TextView(mContext);
        header.setTypeface(null, Typeface.BOLD);
        header.setText(mContext.getString(titleId));
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        header.setLayoutParams(layoutParams);
        container.addView(header);
    }

    /**
     * Resource-array overload: loads title, entries and values and delegates; the two arrays must
     * have the same length and order.
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    private int addOptionsGroup(final LinearLayout container, final String key, int titleId, int entriesResId, int valuesResId,
                                String activeValue, boolean collapsible, boolean scrollParentOnExpand) {
        Resources resources = mContext.getResources();
        return addOptionsGroup(container, key, resources.getString(titleId),
                    resources.getStringArray(entriesResId),
                    resources.getStringArray(valuesResId),
                    activeValue, collapsible, scrollParentOnExpand);
    }

    /**
     * Adds a titled, collapsible radio group and returns the id of its wrapper, whose child 0 is
     * the header switch and child 1 the RadioGroup; changeCamera, onLock and
     * updateConcurrentCamera rely on that layout. Button i carries values[i], so values needs at
     * least as many items as entries.
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    private int addOptionsGroup(final LinearLayout container, final String key, String title,
                                String[] entries, String[] values, String activeValue,
                                boolean collapsible, boolean scrollParentOnExpand) {
        final RadioGroup group = new RadioGroup(mContext);
        group.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Index of the button to check; it stays 0 when activeValue matches no value, so the first
        // button is then checked.
        int selected = 0;

        for (int i = 0; i < entries.length; ++i) {
            final RadioButton button = new AppCompatRadioButton(mContext);
            button.setText(entries[i]);
            final String value = values[i];
            button.setOnClickListener(v -> {
                // Camera2 AWB and focus picks update local state first; AWB then still falls
                // through to onCameraOptionChange, while focus returns after onFocus.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mUseCamera2) {
                    if (key.equals(awbKey)) {
                        awbValue = value;
                        // The colour temperature slider only takes effect with AWB off, so any
                        // other mode disables it.
                        SeekBar slider = container.findViewById(mColorTemperatureSliderId);
                        slider.setEnabled(awbOff.equals(awbValue));
                    } else if (key.equals("focus_mode_camera2")) {
                        focusValue = value;
                        SeekBar slider = container.findViewById(mFocusDistanceSliderId);
                        TextView text = container.findViewById(mFocusDistanceMetersId);
                        boolean enabled = focusManual.equals(focusValue);
                        slider.setEnabled(enabled);
                        text.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
                        slider.setProgress(0);
                        text.setText(mContext.getString(R.string.focus_manual_inf));

                        // Only the auto entry maps to continuous-video AF; infinity and manual
                        // both send AF off and are told apart by the distance.
                        if (focusAuto.equals(value)) {
                            mFocusMode21 = CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO;
                        } else {
                            mFocusMode21 = CaptureRequest.CONTROL_AF_MODE_OFF;
                        }
                        mFocusDistance21 = 0;
                        mListener.onFocus(mFocusMode21, 0);
                        return;
                    }
                }

                // Flip values are camera uuids; clicking the camera already in use sends nothing.
                if ("flip_camera".equals(key)) {
                    String checkedUuid = CameraListHelper.uuid(mCamId, mPhysicalId);
                    if (!checkedUuid.equals(value)) {
                        // A value of the form id:physical splits into the two ids, and one without
                        // a colon gives a null physical id; "0:2" gives onFlip("0", "2").
                        String[] uuidParts = value.split(":");
                        mListener.onFlip(uuidParts[0],
                                uuidParts.length > 1 ? uuidParts[1] : null);
                    }
                } else if ("concurrent_camera_select".equals(key)) {
                    // The select-all entry is reported as null.
                    mListener.onConcurrentCameraSelect(
                            concurrentCameraSelectAll.equals(value) ? null : value);
                } else if (audioInputKey.equals(key)) {
                    // The value is the device id string used as the key in mAudioDevices; an id
                    // not in the map sends nothing.
                    AudioDeviceInfo device = mAudioDevices.get(value);
                    if (device != null) {
                        mListener.onSetPreferredAudioDevice(device);
                    }
                } else {
                    mListener.onCameraOptionChange(key, value);
                }
            });
            group.addView(button);
            // With duplicate values the last matching button wins.
            if (activeValue != null && activeValue.equals(value)) {
                selected = i;
            }
        }
        // Checking through the group sets the state without running the buttons' click listeners,
        // so building the page sends no callbacks.
        if (activeValue != null) {
            group.check(group.getChildAt(selected).getId());
        }

        // The header switch starts off for every option group.
        SwitchCompat optionsCollapser = collapsibleHdr(title, false);
        ViewParent parent = container.getParent();
        // Only a container placed directly in a ScrollView can be scrolled on expand.
        ScrollView parentScroll = scrollParentOnExpand && parent instanceof ScrollView? (ScrollView)parent : null;
        optionsCollapser.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            int visibility = isChecked ? View.VISIBLE : View.GONE;
            // In camera2 mode the AWB and focus headers also show or hide their slider rows.
            if (mUseCamera2) {
                if (key.equals(awbKey)) {
                    LinearLayout awbLayout = container.findViewById(mColorTemperatureSectionId);
                    awbLayout.setVisibility(visibility);
                } else if (key.equals("focus_mode_camera2")) {
                    LinearLayout focusLayout = container.findViewById(mFocusDistanceSectionId);
                    focusLayout.setVisibility(visibility);
                }
            }
            group.setVisibility(visibility);
            if (isChecked && parentScroll != null) {
                // Posting waits for the new layout, so the scroll reaches the bottom of the
                // expanded content.
                parentScroll.post(() -> parentScroll.fullScroll(ScrollView.FOCUS_DOWN));
            }
        });

        final LinearLayout layout = new LinearLayout(mContext);
        int containerId = View.generateViewId();
        layout.setId(containerId);
        layout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(optionsCollapser);
        // A non-collapsible group starts visible while its header switch is off; each toggle then
        // sets visibility from the switch state.
        if (collapsible) {
            group.setVisibility(View.GONE);
        }
        layout.addView(group);
        container.addView(layout);
        return containerId;
    }

    /**
     * Adds a switch that reports each toggle through onOptionChange with the key, and returns its
     * new id; setChecked runs before the listener is attached, so the initial state is not
     * reported.
     */
    private int addSwitch(final LinearLayout container, final String key, int titleId, boolean initialState) {
        SwitchCompat switchCompat = new SwitchCompat(mContext);
        int id = View.generateViewId();
        switchCompat.setId(id);
        switchCompat.setText(mContext.getString(titleId));
        switchCompat.setChecked(initialState);
        switchCompat.setOnCheckedChangeListener((compoundButton, isChecked) -> mListener.onOptionChange(key, isChecked));
        container.addView(switchCompat);
        return id;
    }

    /**
     * Direct children only, in layout order; nested views are not included.
     */
    private List<View> getAllViews(ViewGroup layout) {
        final List<View> views = new ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            views.add(layout.getChildAt(i));
        }
        return views;
    }

    /**
     * Caps how many checkboxes can be active: at the cap only checked boxes stay enabled, so a box
     * can be cleared but none added; below it all are enabled. A negative max leaves them
     * untouched. With a max of 2 and ids {3, 5} active, every unchecked box is disabled.
     */
    private void updateCheckBoxGroup(ViewGroup wrapper, HashSet<Long> activeList, int maxActive) {
        if (maxActive < 0) {
            return;
        }

        for (View v : getAllViews(wrapper)) {
            if (v instanceof CheckBox) {
                CheckBox cb = (CheckBox) v;
                if (activeList.size() >= maxActive) {
                    cb.setEnabled(cb.isChecked());
                } else {
                    cb.setEnabled(true);
                }
            }
        }
    }

    /**
     * Adds a header switch and a checkbox list whose entries map to ids in values; activeList is
     * edited in place and must be the field set the owner reads. maxActive limits checked boxes
     * through updateCheckBoxGroup.
     */
    private void addCheckboxGroup(final LinearLayout container, final String prefKey, String title,
                                  String[] entries, Long[] values, @NonNull final HashSet<Long> activeList, boolean scrollParentOnExpand, int maxActive) {
        final LinearLayout wrapper = new LinearLayout(mContext);
        wrapper.setOrientation(LinearLayout.VERTICAL);
        wrapper.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        for (int i = 0; i < entries.length; ++i) {
            final CheckBox checkBox = new AppCompatCheckBox(mContext);
            checkBox.setText(entries[i]);
            final Long value = values[i];
            boolean isActive = activeList.contains(value);
            checkBox.setChecked(isActive);
            // Runs on user taps and on programmatic changes alike; the set is updated before the
            // cap is rechecked and the listener is told.
            checkBox.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                if (isChecked) {
                    activeList.add(value);
                } else {
                    activeList.remove(value);
                }

                updateCheckBoxGroup(wrapper, activeList, maxActive);

                // The key chooses what is saved and which callback runs: image layers report the
                // whole set, web layers one id as a decimal string with its new state.
                if (mContext.getString(R.string.layers_active_list_key).equals(prefKey)) {
                    changeOverlay(value, isChecked);
                    mListener.onOptionSetChange(prefKey, activeList);
                } else if (mContext.getString(R.string.weblayers_active_list_key).equals(prefKey)) {
                    changeWebOverlay(value, isChecked);
                    mListener.onWebLayerChange(Long.toString(value), isChecked);
                }
            });
            wrapper.addView(checkBox);
        }

        // Unlike option groups, checkbox groups start expanded.
        SwitchCompat collapser = collapsibleHdr(title, true);

        ViewParent parent = container.getParent();
        ScrollView parentScroll = scrollParentOnExpand && parent instanceof ScrollView? (ScrollView)parent : null;
        collapser.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            wrapper.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            if (isChecked && parentScroll != null) {
                parentScroll.post(() -> parentScroll.fullScroll(ScrollView.FOCUS_DOWN));
            }
        });
        // Applies the cap to the states loaded from the store before the group is shown.
        updateCheckBoxGroup(wrapper, activeList, maxActive);

        container.addView(collapser);
        container.addView(wrapper);
    }

    /**
     * Set just before the torch switch is changed in code so its listener skips one flashClick; it
     * is set only when the state really changes, since setChecked with the same state calls no
     * listener and the flag would then swallow the next user tap.
     */
    private boolean mBypassTorchChange;
    private int mTorchSwitchId;

    private void addTorch(final LinearLayout container, boolean checked) {
        SwitchCompat flash = new SwitchCompat(mContext);
        mTorchSwitchId = View.generateViewId();
        flash.setId(mTorchSwitchId);
        flash.setText(R.string.torch);
        flash.setChecked(checked);
        // The switch state itself is not sent; flashClick only reports a toggle.
        flash.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (mBypassTorchChange) {
                mBypassTorchChange = false;
            } else {
                mListener.flashClick();
            }
        });
        // getActiveCameraInfo must find the current uuid in mCameraInfoMap; a camera without a
        // torch gets a disabled switch.
        flash.setEnabled(getActiveCameraInfo().isTorchSupported);
        container.addView(flash);
    }

    /**
     * Maps a slider fraction 0..1 exponentially onto 0..1, giving fine steps near 0: 0 gives 0, 1
     * gives 1 and 0.5 gives (10 - 1) / 99, about 0.091.
     */
    private static double seekbarScaling(double x) {
        float base = 100.0f;
        return (Math.pow(base, x) - 1) / (base - 1);
    }

    private int mExposureSliderId;

    /**
     * Builds the EV slider with one position per compensation step from minExposure to
     * maxExposure; evSteps holds the step index sent to the listener and evValues its EV label.
     */
    private void addExposureBar(final LinearLayout container, int value) {
        CameraInfo cameraInfo = getActiveCameraInfo();
        // Counts min..max inclusive on the basis that minExposure is not positive: min -4 and max
        // 4 give 9 positions, with step 0 at position 4.
        int count = Math.abs(cameraInfo.minExposure) + cameraInfo.maxExposure + 1;
        // The EV starts at minExposure steps and adds one step per index. With step 0.5 and min -4
        // it starts at -2.0, giving "-1.5" at index -3.
        float evValue = cameraInfo.minExposure * cameraInfo.exposureStep;
        DecimalFormat decimalFormat = new DecimalFormat("+0.#;-0.#");
        final String[] evValues = new String[count];
        final String[] evSteps = new String[count];
        int zeroPos = 0, valuePos = 0, pos = 0;
        for (int i = cameraInfo.minExposure; i <= cameraInfo.maxExposure; i++, pos++ ) {
            evSteps[pos] = Integer.toString(i);
            // The label for step 0 is a plain "0" instead of the formatted running sum, which
            // keeps float drift out of it.
            evValues[pos] = i == 0 ? "0" : decimalFormat.format(evValue);
            evValue += cameraInfo.exposureStep;
            // valuePos stays 0, the minimum, when value is outside the range; zeroPos likewise
            // stays 0 when the range does not include 0.
            if (i == value) {
                valuePos = pos;
            }
            if (i == 0) {
                zeroPos = pos;
            }
        }

        TextView label = new AppCompatTextView(mContext);
        label.setText(mContext.getString(R.string.exposure_compensation_title));
        label.setGravity(Gravity.LEFT);
        SeekBar slider = new AppCompatSeekBar(mContext);
        mExposureSliderId = View.generateViewId();
        slider.setId(mExposureSliderId);
        slider.setMax(count - 1);
        slider.setProgress(valuePos);
        slider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.8f));
        final int finalZeroPos = zeroPos;
        // Double-clicking the title moves the slider to zeroPos and sends that step itself,
        // because onProgressChanged notifies only for user changes.
        label.setOnClickListener(new DoubleClickListener() {
            @Override
            public void onDoubleClick() {
                SeekBar evSlider = container.findViewById(mExposureSliderId);
                evSlider.setProgress(finalZeroPos);
                mListener.onCameraOptionChange(exposureKey, evSteps[finalZeroPos]);
            }
        });

        TextView text = new AppCompatTextView(mContext);
        text.setText(evValues[valuePos]);
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Updates the label on every change, including the setProgress calls from
                // changeCamera and the reset, but notifies only for user drags.
                text.setText(mContext.getString(R.string.exposure_ev, evValues[progress]));
                if (fromUser) {
                    mListener.onCameraOptionChange(exposureKey, evSteps[progress]);
                }
            }
            public void onStartTrackingTouch(SeekBar seekBar) {
                // nothing
            }
            public void onStopTrackingTouch(SeekBar seekBar) {
                // nothing
            }
        });

        container.addView(label);
        LinearLayout evLayout = new LinearLayout(mContext);
        evLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        evLayout.setOrientation(LinearLayout.HORIZONTAL);
        evLayout.addView(slider);
        evLayout.addView(text);
        container.addView(evLayout);
    }

    private int mZoomSliderId;
    private int mZoomRatioId;
    private float mMaxZoom;

    /**
     * Slider 0..100 maps linearly from 1x to maxZoom; mMaxZoom is kept in a field so changeCamera
     * can swap it without rebuilding the listener.
     */
    private void addZoomBar(final LinearLayout container) {
        CameraInfo cameraInfo = getActiveCameraInfo();
        mMaxZoom = cameraInfo.maxZoom;

        TextView label = new AppCompatTextView(mContext);
        label.setText(mContext.getString(R.string.zoom));
        label.setGravity(Gravity.LEFT);
        SeekBar slider = new AppCompatSeekBar(mContext);
        mZoomSliderId = View.generateViewId();
        slider.setId(mZoomSliderId);
        slider.setMax(100);
        slider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.2f));
        TextView text = new AppCompatTextView(mContext);
        mZoomRatioId = View.generateViewId();
        text.setId(mZoomRatioId);
        text.setText(mContext.getString(R.string.zoom_ratio, 1f));
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                if (fromUser) {
                    // With maxZoom 5 and progress 50 this gives 1 + 4 × 0.5 = 3.0x.
                    float newZoom = 1f + (mMaxZoom - 1f) * (progress / 100f);
                    text.setText(mContext.getString(R.string.zoom_ratio, newZoom));
                    mListener.onZoom(newZoom);
                }
            }
            public void onStartTrackingTouch(SeekBar seekBar) {
                // nothing
            }
            public void onStopTrackingTouch(SeekBar seekBar) {
                // nothing
            }
        });

        container.addView(label);
        LinearLayout zoomLayout = new LinearLayout(mContext);
        zoomLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        zoomLayout.setOrientation(LinearLayout.HORIZONTAL);
        zoomLayout.addView(slider);
        zoomLayout.addView(text);
        // Disabled for cameras without zoom; the ratio text stays at 1x.
        slider.setEnabled(cameraInfo.isZoomSupported);
        container.addView(zoomLayout);
    }

    private int mGainSliderId;
    private int mGainTextId;

    /**
     * Gain slider with GAIN_STEPS positions; onGain gets false while dragging and true when the
     * touch ends, so the final value is marked once.
     */
    private void addGainBar(final LinearLayout container) {
        TextView label = new AppCompatTextView(mContext);
        label.setText(mContext.getString(R.string.input_gain_title));
        label.setGravity(Gravity.LEFT);
        final SeekBar slider = new AppCompatSeekBar(mContext);
        mGainSliderId = View.generateViewId();
        slider.setId(mGainSliderId);
        slider.setMax(GAIN_STEPS);

        slider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.2f));
        TextView text = new AppCompatTextView(mContext);
        mGainTextId = View.generateViewId();
        text.setId(mGainTextId);

        label.setOnClickListener(new DoubleClickListener() {
            @Override
            public void onDoubleClick() {
                resetGain(slider, text);
            }
        });

        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                if (fromUser) {
                    // Maps progress 0..50 to -40..+10 dB in 1 dB steps: progress 30 gives 50 × 0.6
                    // - 40 = -10 dB.
                    mGainDb = 50 * (progress / (float) GAIN_STEPS) -  (50 / 5f) * 4;
                    updateGainText(text);
                    mListener.onGain(mGainDb, false);
                }
            }
            public void onStartTrackingTouch(SeekBar seekBar) {
                // nothing
            }
            // Sends the last dragged gain as final; a touch without movement sends the current
            // value again.
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                mListener.onGain(mGainDb, true);
            }
        });

        container.addView(label);
        LinearLayout gainLayout = new LinearLayout(mContext);
        gainLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        gainLayout.setOrientation(LinearLayout.HORIZONTAL);
        gainLayout.addView(slider);
        gainLayout.addView(text);
        container.addView(gainLayout);
        // Positions the slider and text from the gain loaded at construction.
        updateGain(slider, text);
    }

    /**
     * Used by double-clicks on the gain label or the reset hint; the zero gain is sent as final at
     * once.
     */
    private void resetGain(SeekBar slider, TextView text) {
        mGainDb = 0;
        updateGain(slider, text);
        mListener.onGain(mGainDb, true);
    }

    /**
     * Inverse of the drag mapping: the expression reduces to floor(gain + 40), so -10 dB gives
     * progress 30 and 0 dB gives 40.
     */
    private void updateGain(SeekBar slider, TextView text) {
        slider.setProgress((int)Math.floor(GAIN_STEPS * (mGainDb + 40) / (float)GAIN_STEPS));
        updateGainText(text);
    }

    /**
     * Float.compare treats -0.0 as different from 0, so a negative zero would take the gainFmt
     * path.
     */
    private void updateGainText(TextView text) {
        if (Float.compare(0, mGainDb) == 0) {
            text.setText(mContext.getString(R.string.input_gain_value, mGainDb));
        } else {
            text.setText(gainFmt.format((double) mGainDb));
        }
    }

    /**
     * Converts dp to pixels, rounding to nearest: 2dp at density 2.75 is 5.5 + 0.5, which
     * truncates to 6 px.
     */
    private void addSpace(final LinearLayout container, int heightDp) {
        final int px = (int)(heightDp * mScale + 0.5f);
        Space space = new Space(mContext);
        space.setMinimumHeight(px);
        container.addView(space);
    }

    /**
     * A 1dp grey rule across the full width, rounded like addSpace, so density 2.75 gives 3 px.
     */
    private void addSection(final LinearLayout container) {
        final View divider = new View(mContext);
        final int pxSize = (int)(mScale + 0.5f);
        divider.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                pxSize));
        divider.setBackgroundColor(ResourcesCompat.getColor(mContext.getResources(), android.R.color.darker_gray, null));
        container.addView(divider);
    }

    /** Call to notify QuickSettingsPopup when active camera device changed.<BR>
     * Example: Flip camera event happened
     * @param camId active camera id
     * @param physicalCamId active physical camera id
     * @param activeFocusMode active focus mode
     */
    public void changeCamera(String camId, String physicalCamId, FocusMode activeFocusMode) {
        // Brings the camera page in line with a new camera without rebuilding it. Zoom and torch
        // are handled for both APIs; the pickers, focus and AWB rows and exposure only for camera2
        // on API 21+.
        LinearLayout cameraOptionsContainer = mContainers.get(CAMERA_PAGE);
        LinearLayout container;

        mCamId = camId;
        mPhysicalId = physicalCamId;
        mSettingsHolder = getActiveCameraSettings();
        int stepsPos = 0;

        CameraInfo cameraInfo = getActiveCameraInfo();

        // zoom bar
        // note: zoom bar needs to be reset even if the new camera zoom isn't supported
        mMaxZoom = cameraInfo.maxZoom;
        SeekBar zoomBar = cameraOptionsContainer.findViewById(mZoomSliderId);
        zoomBar.setEnabled(cameraInfo.isZoomSupported);
        zoomBar.setProgress(0);
        TextView zoomRatio = cameraOptionsContainer.findViewById(mZoomRatioId);
        zoomRatio.setText(mContext.getString(R.string.zoom_ratio, 1f));

        // torch button
        SwitchCompat torchButton = cameraOptionsContainer.findViewById(mTorchSwitchId);
        torchButton.setEnabled(cameraInfo.isTorchSupported);
        // A camera without a torch forces the switch off, and the bypass flag keeps that change
        // from calling flashClick.
        if (!cameraInfo.isTorchSupported && torchButton.isChecked()) {
            mBypassTorchChange = true;
            torchButton.setChecked(false);
        }

        // update camera2-specific stuff
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || !mUseCamera2) { return; }
        // flip camera picker, values in the same order as the buttons were added
        String uuid = CameraListHelper.uuid(mCamId, mPhysicalId);
        container = cameraOptionsContainer.findViewById(mFlipCameraId);
        // Child 1 of the option-group wrapper is its RadioGroup, following the layout built in
        // addOptionsGroup.
        RadioGroup radioGroup = (RadioGroup) container.getChildAt(1);
        List<String> uuidEntries = new ArrayList<>();
        List<String> uuidList = new ArrayList<>();
        addFlipCameras(uuidEntries, uuidList, CameraMetadata.LENS_FACING_BACK);
        addFlipCameras(uuidEntries, uuidList, CameraMetadata.LENS_FACING_FRONT);
        addFlipCameras(uuidEntries, uuidList, CameraMetadata.LENS_FACING_EXTERNAL);
        String[] uuidArray = uuidList.toArray(new String[0]);
        moveChecked(radioGroup, uuidArray, uuid);

        // focus mode picker
        mFocusMode21 = activeFocusMode.focusMode;
        mFocusDistance21 = activeFocusMode.focusDistance;
        container = cameraOptionsContainer.findViewById(mFocusModeSelectorId);
        Checkable focusSwitch = (Checkable)container.getChildAt(0);
        radioGroup = (RadioGroup)container.getChildAt(1);
        SeekBar focusDistanceBar = cameraOptionsContainer.findViewById(mFocusDistanceSliderId);
        TextView focusDistanceText = cameraOptionsContainer.findViewById(mFocusDistanceMetersId);
        boolean focusDistanceBarEnabled = false;
        int focusModeCheckedId = 0;
        String infinity = mContext.getString(R.string.focus_manual_inf);
        String focusDistanceMeters = infinity;
        // The focus index follows the camera2 focus entry order: 0 for continuous AF, 1 for AF off
        // at distance 0, 2 for AF off with a positive distance.
        if (mFocusMode21 == CaptureRequest.CONTROL_AF_MODE_OFF) {
            if (mFocusDistance21 > 0){
                focusModeCheckedId = 2;
                focusDistanceBarEnabled = true;
                // Looks for the slider step whose scaled distance is within 0.002 diopters of the
                // current one; with no match the slider stays at step 0. With max 1000 and a
                // minimum focus distance of 10, step 500 is about 0.91 diopters.
                for (int i = 0, max = focusDistanceBar.getMax(); i <= max; ++i) {
                    float control = (float)(seekbarScaling(i / (double)max) * cameraInfo.minimumFocusDistance);
                    if (Math.abs(control - mFocusDistance21) < 0.002f) {
                        stepsPos = i;
                        break;
                    }
                }
                // The label shows 1 / diopters as meters, so 0.5 diopters reads as 2 m.
                focusDistanceMeters = mContext.getString(R.string.focus_distance_meters, 1 / mFocusDistance21);
            } else {
                focusModeCheckedId = 1;
            }
        }
        radioGroup.check(radioGroup.getChildAt(focusModeCheckedId).getId());
        focusDistanceBar.setEnabled(focusDistanceBarEnabled);
        focusDistanceBar.setProgress(stepsPos);
        focusDistanceText.setText(focusDistanceMeters);
        focusDistanceText.setVisibility(focusDistanceBarEnabled ? View.VISIBLE : View.INVISIBLE);
        // Passes the header state so the distance row shows only while the focus group is
        // expanded.
        showFocusControls(cameraInfo, focusSwitch.isChecked());

        // anti-flicker picker
        antiFlickerValue = findAntiFlickerPreferenceValue(activeFocusMode);
        container = cameraOptionsContainer.findViewById(mAntiFlickerSelectorId);
        radioGroup = (RadioGroup)container.getChildAt(1);
        // Anti-flicker and AWB checks are moved by value position in the resource arrays, which
        // must be the arrays the groups were built from.
        moveChecked(radioGroup, R.array.antibanding_mode_values, antiFlickerValue);

        // white balance picker
        awbValue = findAwbPreferenceValue(activeFocusMode);
        container = cameraOptionsContainer.findViewById(mAwbSelectorId);
        Checkable awbSwitch = (Checkable)container.getChildAt(0);
        radioGroup = (RadioGroup) container.getChildAt(1);
        moveChecked(radioGroup, R.array.awb_mode_values_camera2, awbValue);
        SeekBar wbFactorBar = cameraOptionsContainer.findViewById(mColorTemperatureSliderId);
        // The colour slider is enabled only with AWB off and shows the new lens's stored factor.
        wbFactorBar.setEnabled(awbOff.equals(awbValue));
        stepsPos = mSettingsHolder.awbFactor;
        wbFactorBar.setProgress(stepsPos);
        showAwbControls(cameraInfo, awbSwitch.isChecked());

        // exposure slider
        exposureValue = activeFocusMode.exposureCompensation;
        SeekBar exposureBar = cameraOptionsContainer.findViewById(mExposureSliderId);
        stepsPos = 0;
        // Walks the range to find the EV position; if the value lies outside min..max the slider
        // is left where it was.
        for (int i = cameraInfo.minExposure; i <= cameraInfo.maxExposure; ++i, ++stepsPos) {
            if (i == exposureValue) { exposureBar.setProgress(stepsPos); break; }
        }
    }

    /**
     * Loads the value array from resources and delegates.
     */
    private void moveChecked(final RadioGroup radioGroup, int valuesResId, String checkValues) {
        moveChecked(radioGroup, mContext.getResources().getStringArray(valuesResId), checkValues);
    }

    /**
     * Checks the button whose position holds a value equal to checkValues, and the RadioGroup
     * unchecks the others; with no match the old check stays. checkValues must not be null, and
     * values must cover every child index.
     */
    private void moveChecked(final RadioGroup radioGroup, String[] values, String checkValues) {
        int childCount = radioGroup.getChildCount();
        // iterate over children
        for (int i = 0; i < childCount; ++i) {
            View view = radioGroup.getChildAt(i);
            if (view instanceof RadioButton && checkValues.equals(values[i])) {
                ((RadioButton) view).setChecked(true);
            }
        }
    }

    /**
     * Called when the torch changes elsewhere; the switch follows without calling flashClick
     * again.
     */
    public void updateTorch(boolean isOn) {
        LinearLayout container = mContainers.get(CAMERA_PAGE);
        SwitchCompat torchButton = container.findViewById(mTorchSwitchId);
        if (torchButton.isChecked() != isOn) {
            mBypassTorchChange = true;
            torchButton.setChecked(isOn);
        }
    }

    /**
     * Inverse of the zoom drag mapping, floored: maxZoom 5 and zoom 3 give floor(100 × 2 / 4) =
     * 50.
     */
    public void updateZoom(float zoom) {
        LinearLayout container = mContainers.get(CAMERA_PAGE);
        int progress = (int)Math.floor(100 * (zoom - 1) / (mMaxZoom - 1));
        SeekBar zoomBar = container.findViewById(mZoomSliderId);
        zoomBar.setProgress(progress);
        TextView zoomRatio = container.findViewById(mZoomRatioId);
        zoomRatio.setText(mContext.getString(R.string.zoom_ratio, zoom));
    }

    private int mFlipCameraId;

    /**
     * Lists active cameras back, front, then external and checks the current one; values are uuids
     * as built by CameraListHelper. The group is hidden in concurrent mode, where the concurrent
     * selector is shown instead.
     */
    private void addCameraFlipSection() {
        final LinearLayout container = mContainers.get(CAMERA_PAGE);
        String checkedUuid = CameraListHelper.uuid(mCamId, mPhysicalId);

        List<String> entries = new ArrayList<>();
        List<String> values = new ArrayList<>();

        addFlipCameras(entries, values, CameraMetadata.LENS_FACING_BACK);
        addFlipCameras(entries, values, CameraMetadata.LENS_FACING_FRONT);
        addFlipCameras(entries, values, CameraMetadata.LENS_FACING_EXTERNAL);

        String[] entriesArray = entries.toArray(new String[0]);
        String[] valuesArray = values.toArray(new String[0]);

        mFlipCameraId = addOptionsGroup(container,
                flipCameraKey, mContext.getString(R.string.cam_flip_title), entriesArray, valuesArray,
                checkedUuid, false, false);

        if (mConcurrentCameraInfo.mode != Streamer.ConcurrentCameraMode.OFF) {
            LinearLayout cameraFlip = container.findViewById(mFlipCameraId);
            cameraFlip.setVisibility(View.GONE);
        }
    }

    /**
     * Appends cameras with the given lens facing that are in mActiveUuids, in mCameraInfoMap
     * order; cameras with no info are skipped.
     */
    private void addFlipCameras(@NonNull List<String> entries, @NonNull List<String> values, int lensFacing) {
        CameraInfo cameraInfo;

        Set<String> uuidSet = mCameraInfoMap.keySet();
        for (String uuid : uuidSet) {
            if (!mActiveUuids.contains(uuid)) continue;
            cameraInfo = mCameraInfoMap.get(uuid);
            if (cameraInfo == null || cameraInfo.lensFacing != lensFacing) {
                continue;
            }
            addFlipCamera(entries, values, cameraInfo, uuid);
        }
    }

    /**
     * Adds a display name and its uuid as value, keeping entries and values aligned.
     */
    private void addFlipCamera(@NonNull List<String> entries, @NonNull List<String> values, @NonNull CameraInfo cameraInfo, @NonNull String uuid) {
        String camDescription = Utils.cameraDisplayName(mContext, uuid, cameraInfo);
        entries.add(camDescription);
        values.add(uuid);
    }

    /**
     * Literal keys compared in the option click handler; a preference key equal to one of these
     * would be routed there instead of to onCameraOptionChange.
     */
    public final String flipCameraKey = "flip_camera";

    public final String concurrentCameraSelectKey = "concurrent_camera_select";
    public final String concurrentCameraSelectAll = "concurrent_camera_select_all";
    private int mConcurrentCameraSelectId;
    /**
     * Values of the concurrent selector buttons in button order, index 0 being the select-all key.
     */
    private List<String> mConcurrentCameraKeys = new ArrayList<>();
    private Streamer.ConcurrentCameraInfo mConcurrentCameraInfo;

    /**
     * Builds the concurrent-camera selector: a select-all entry, then each concurrent camera with
     * known info, and a null selected id checks select-all. It is always built so
     * updateConcurrentCamera can find it, and hidden while the mode is OFF.
     */
    private void addConcurrentCameraSelectSection() {
        final LinearLayout container = mContainers.get(CAMERA_PAGE);
        String activeId = mConcurrentCameraInfo.selectedCameraId;
        if (activeId == null) {
            activeId = concurrentCameraSelectAll;
        }

        List<String> entries = new ArrayList<>();
        List<String> keys = new ArrayList<>();
        CameraInfo ci;
        entries.add(mContext.getString(R.string.concurrent_cam_select_all));
        keys.add(concurrentCameraSelectAll);
        for (String cameraId : mConcurrentCameraInfo.cameraIds) {
            ci = mCameraInfoMap.get(cameraId);
            if (ci != null) {
                addFlipCamera(entries, keys, ci, cameraId);
            }
        }

        mConcurrentCameraKeys = keys;
        mConcurrentCameraSelectId = addOptionsGroup(container,
                concurrentCameraSelectKey, mContext.getString(R.string.concurrent_cam_select_title),
                entries.toArray(new String[0]), keys.toArray(new String[0]), activeId,
                 false, false);

        if (mConcurrentCameraInfo.mode == Streamer.ConcurrentCameraMode.OFF) {
            LinearLayout cameraSelect = container.findViewById(mConcurrentCameraSelectId);
            cameraSelect.setVisibility(View.GONE);
        }
    }

    /**
     * Moves the concurrent selector's check to the selected camera, or to select-all when none is
     * selected; in OFF mode only the stored info changes.
     */
    public void updateConcurrentCamera(Streamer.ConcurrentCameraInfo concurrentCameraInfo) {
        mConcurrentCameraInfo = concurrentCameraInfo;
        if (mConcurrentCameraInfo.mode == Streamer.ConcurrentCameraMode.OFF) { return; }

        LinearLayout container = mContainers.get(CAMERA_PAGE);
        LinearLayout wrapper = container.findViewById(mConcurrentCameraSelectId);
        RadioGroup radioGroup = (RadioGroup) wrapper.getChildAt(1);
        String selectedId = mConcurrentCameraInfo.selectedCameraId;
        if (selectedId == null)
        {
            RadioButton allCam = (RadioButton) radioGroup.getChildAt(0);
            allCam.setChecked(true);
            return;
        }

        RadioButton checkedBtn;
        // The values of the buttons, child 0 being the select-all entry; cameraIds would be off by
        // one for each camera left out of the selector.
        List<String> keys = mConcurrentCameraKeys;
        View cameraButton;
        int nButtons = radioGroup.getChildCount();
        // Starts at 1 because child 0 is select-all; with no matching key the previous check
        // stays.
        for (int i = 1; i < nButtons; i++) {
            cameraButton = radioGroup.getChildAt(i);
            if (cameraButton instanceof RadioButton) {
                checkedBtn = (RadioButton) radioGroup.getChildAt(i);
                if (selectedId.equals(keys.get(i))) {
                    checkedBtn.setChecked(true);
                }
            }
        }
    }

    /**
     * Colour temperature factor slider 0..100, added after the AWB group and shown only while that
     * group is expanded; enabled only with AWB off.
     */
    private void addColorTemperatureBar(int value) {
        LinearLayout wrapper = mContainers.get(CAMERA_PAGE);
        SeekBar slider = new AppCompatSeekBar(mContext);
        mColorTemperatureSliderId = View.generateViewId();
        slider.setId(mColorTemperatureSliderId);
        slider.setMax(100);
        slider.setProgress(value);

        slider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // User changes are reported as a decimal string and stored in the lens settings,
                // so changeCamera restores them for this lens.
                if (fromUser) {
                    mListener.onCameraOptionChange(colorTemperatureKey, Integer.toString(progress));
                    mSettingsHolder.awbFactor = progress;
                }
            }
            public void onStartTrackingTouch(SeekBar seekBar) {
                // nothing
            }
            public void onStopTrackingTouch(SeekBar seekBar) {
                // nothing
            }
        });

        LinearLayout colorTemperatureLayout = new LinearLayout(mContext);
        mColorTemperatureSectionId = View.generateViewId();
        colorTemperatureLayout.setId(mColorTemperatureSectionId);
        colorTemperatureLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        colorTemperatureLayout.setOrientation(LinearLayout.HORIZONTAL);
        colorTemperatureLayout.addView(slider);
        colorTemperatureLayout.setVisibility(View.GONE);
        slider.setEnabled(awbOff.equals(awbValue));
        wrapper.addView(colorTemperatureLayout);
    }

    private int mFocusDistanceSectionId;
    private int mFocusDistanceSliderId;
    private int mFocusDistanceMetersId;

    /**
     * Manual focus slider over MANUAL_FOCUS_STEPS positions, starting disabled at 0 (infinity);
     * the focus group's clicks enable it for manual mode.
     */
    private void addFocusDistanceBar() {
        LinearLayout wrapper = mContainers.get(CAMERA_PAGE);
        SeekBar slider = new AppCompatSeekBar(mContext);
        mFocusDistanceSliderId = View.generateViewId();
        slider.setId(mFocusDistanceSliderId);
        slider.setMax(MANUAL_FOCUS_STEPS);
        slider.setProgress(0);
        slider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.2f));
        slider.setEnabled(false);
        TextView text = new AppCompatTextView(mContext);
        mFocusDistanceMetersId = View.generateViewId();
        text.setId(mFocusDistanceMetersId);
        text.setVisibility(View.INVISIBLE);
        text.setText(mContext.getString(R.string.focus_manual_inf));
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                if (fromUser) {
                    CameraInfo cameraInfo = getActiveCameraInfo();
                    // Distance in diopters from the exponential scaling times the current camera's
                    // minimum focus distance, so the same step means different distances on
                    // different lenses; step 0 gives 0, shown as infinity.
                    float distance = (float)(seekbarScaling(progress / (double)seekBar.getMax()) * cameraInfo.minimumFocusDistance);
                    if (distance > 0) {
                        text.setText(mContext.getString(R.string.focus_distance_meters, 1 / distance));
                    } else {
                        text.setText(R.string.focus_manual_inf);
                    }
                    mListener.onFocus(CaptureRequest.CONTROL_AF_MODE_OFF, distance);
                }
            }
            public void onStartTrackingTouch(SeekBar seekBar) {
                // nothing
            }
            public void onStopTrackingTouch(SeekBar seekBar) {
                // nothing
            }
        });

        LinearLayout focusLayout = new LinearLayout(mContext);
        mFocusDistanceSectionId = View.generateViewId();
        focusLayout.setId(mFocusDistanceSectionId);
        focusLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        focusLayout.setOrientation(LinearLayout.HORIZONTAL);
        focusLayout.addView(slider);
        focusLayout.addView(text);
        focusLayout.setVisibility(View.GONE);
        wrapper.addView(focusLayout);
    }

    /**
     * Looks up the current camera by its uuid; gives null when the map has no entry for it.
     */
    private CameraInfo getActiveCameraInfo() {
        String uuid = CameraListHelper.uuid(mCamId, mPhysicalId);
        return mCameraInfoMap.get(uuid);
    }

    /**
     * Fetches the stored settings for the current logical and physical camera ids.
     */
    private LensSetup getActiveCameraSettings() {
        return SetupHolder.getInstance().getLensSetup(mCamId, mPhysicalId);
    }

    private Map<String, CameraInfo> mCameraInfoMap = new LinkedHashMap<>();
    private int mAwbSelectorId;
    private int mColorTemperatureSliderId;
    private int mColorTemperatureSectionId;
    private int mFocusModeSelectorId;
    private int mAntiFlickerSelectorId;
    private int mFixedFocusHintId;
    private int mLockedFocusHintId;
    private int mLockedAwbHintId;
    /**
     * Resolution of the manual focus slider.
     */
    private final static int MANUAL_FOCUS_STEPS = 1000;

    /**
     * Collapsible hint with title and body from resources, the body hidden until expanded.
     */
    private int addHint(final LinearLayout container, int titleId, int descriptionId) {
        Resources resources = mContext.getResources();
        return addHint(container, resources.getString(titleId), resources.getString(descriptionId), true, null);
    }

    /**
     * Hint with text only and an optional click listener; it is always visible.
     */
    private int addHint(final LinearLayout container, int titleId, View.OnClickListener onClick) {
        Resources resources = mContext.getResources();
        return addHint(container, "", resources.getString(titleId), false, onClick);
    }

    /**
     * Returns the wrapper id. A closeable hint has the header switch as child 0 and the text as
     * child 1, which callers use to fill the text later; a non-closeable one holds only the text.
     */
    private int addHint(final LinearLayout container, String title, String text, boolean closeable, View.OnClickListener onClick) {
        final LinearLayout wrapper = new LinearLayout(mContext);
        int wrapperId = View.generateViewId();
        wrapper.setId(wrapperId);
        wrapper.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        wrapper.setOrientation(LinearLayout.VERTICAL);
        TextView hint = new TextView(mContext);
        hint.setText(text);
        hint.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (closeable) {
            SwitchCompat collapser = collapsibleHdr(title, false);
            collapser.setOnCheckedChangeListener((compoundButton, isChecked) -> hint.setVisibility(isChecked ? View.VISIBLE : View.GONE));
            wrapper.addView(collapser);
            hint.setVisibility(View.GONE);
        }
        if (onClick != null) {
            hint.setOnClickListener(onClick);
        }
        wrapper.addView(hint);
        container.addView(wrapper);
        return wrapperId;
    }

    /**
     * Fixed-focus lenses (minimum focus distance 0) show only the fixed hint, and a locked focus
     * shows only the locked hint; otherwise the selector shows, plus the distance row when the
     * header is expanded.
     */
    private void showFocusControls(CameraInfo cameraInfo, boolean manualFocusEnabled) {
        LinearLayout container = mContainers.get(CAMERA_PAGE);
        LinearLayout selectorContainer = container.findViewById(mFocusModeSelectorId);
        LinearLayout manualFocusContainer = container.findViewById(mFocusDistanceSectionId);
        LinearLayout fixedFocusContainer = container.findViewById(mFixedFocusHintId);
        LinearLayout lockedFocusContainer = container.findViewById(mLockedFocusHintId);
        if (cameraInfo.minimumFocusDistance == 0) {
            fixedFocusContainer.setVisibility(View.VISIBLE);
            lockedFocusContainer.setVisibility(View.GONE);
            selectorContainer.setVisibility(View.GONE);
            manualFocusContainer.setVisibility(View.GONE);
        } else {
            fixedFocusContainer.setVisibility(View.GONE);
            if (mSettingsHolder.focusLocked) {
                lockedFocusContainer.setVisibility(View.VISIBLE);
                selectorContainer.setVisibility(View.GONE);
                manualFocusContainer.setVisibility(View.GONE);
            } else{
                lockedFocusContainer.setVisibility(View.GONE);
                selectorContainer.setVisibility(View.VISIBLE);
                manualFocusContainer.setVisibility(manualFocusEnabled ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Same scheme for white balance: either the locked hint, or the selector plus the colour row
     * when expanded.
     */
    private void showAwbControls(CameraInfo cameraInfo, boolean manualWbEnabled) {
        LinearLayout container = mContainers.get(CAMERA_PAGE);
        LinearLayout selectorContainer = container.findViewById(mAwbSelectorId);
        LinearLayout manualWbContainer = container.findViewById(mColorTemperatureSectionId);
        LinearLayout lockedWbContainer = container.findViewById(mLockedAwbHintId);
        LensSetup setup = SetupHolder.getInstance().getLensSetup(mCamId, mPhysicalId);
        if (setup.wbLocked) {
            lockedWbContainer.setVisibility(View.VISIBLE);
            selectorContainer.setVisibility(View.GONE);
            manualWbContainer.setVisibility(View.GONE);
        } else {
            lockedWbContainer.setVisibility(View.GONE);
            selectorContainer.setVisibility(View.VISIBLE);
            manualWbContainer.setVisibility(manualWbEnabled ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Maps the active mode to a focus preference value: camera2 AF off with a positive distance is
     * manual, AF off at 0 is infinity, and any other AF mode is auto; the legacy infinity mode is
     * infinity and anything else auto.
     */
    private String findFocusModePreferenceValue(FocusMode activeFocusMode) {
        if (mUseCamera2) {
            if (activeFocusMode.focusMode == CaptureRequest.CONTROL_AF_MODE_OFF) {
                return activeFocusMode.focusDistance > 0 ? focusManual : focusInfinity;
            } else {
                return focusAuto;
            }
        } else {
            return activeFocusMode.focusMode16.equals(Camera.Parameters.FOCUS_MODE_INFINITY) ?
                    focusInfinity : focusAuto;
        }
    }

    private String findAwbPreferenceValue(FocusMode activeFocusMode) {
        // Converts the camera's mode back to its preference key through the matching API's map;
        // a mode missing from the map shows as auto.
        Integer awbMode = mUseCamera2 ?
                getKeyByValue(LensSettings.AWB_MAP_21, activeFocusMode.awbMode) :
                getKeyByValue(LensSettings.AWB_MAP_16, activeFocusMode.awbMode16);
        return Integer.toString(awbMode != null ? awbMode : CameraMetadata.CONTROL_AWB_MODE_AUTO);
    }

    /**
     * Like the AWB lookup: the map key whose value is the camera's current mode, or auto when that
     * mode is not listed.
     */
    private String findAntiFlickerPreferenceValue(FocusMode activeFocusMode) {
        Integer antiFlickerMode = mUseCamera2 ?
                getKeyByValue(LensSettings.ANTIBANDING_MAP_21, activeFocusMode.antibandingMode) :
                getKeyByValue(LensSettings.ANTIBANDING_MAP_16, activeFocusMode.antibandingMode16);
        return Integer.toString(antiFlickerMode != null ? antiFlickerMode : CameraMetadata.CONTROL_AE_ANTIBANDING_MODE_AUTO);
    }

    private int mLockAwbSwitchId;
    private int mLockFocusSwitchId;
    private int mLockAeSwitchId;

    /**
     * Header, three switches for tap-to-lock focus, exposure and white balance, then a summary;
     * each switch defaults to on when its preference is unset and reports through onOptionChange.
     */
    private void addLockSection() {
        LinearLayout container = mContainers.get(CAMERA_PAGE);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(container.getContext());

        LinearLayout wrapper = new LinearLayout(container.getContext());
        wrapper.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        wrapper.setOrientation(LinearLayout.VERTICAL);

        TextView label = new TextView(container.getContext());
        label.setTypeface(null, Typeface.BOLD);
        label.setText(R.string.tap_locks_header);
        label.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView summary = new TextView(container.getContext());
        summary.setText(R.string.tap_locks_summary);
        summary.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        wrapper.addView(label);
        addSpace(wrapper, 2);

        mLockFocusSwitchId = addSwitch(wrapper, lockFocusKey,
                R.string.tap_locks_focus,
                sharedPreferences.getBoolean(lockFocusKey,true));
        addSpace(wrapper, 4);
        mLockAeSwitchId = addSwitch(wrapper, lockExposureKey,
                R.string.tap_locks_exposure,
                sharedPreferences.getBoolean(lockExposureKey, true));
        addSpace(wrapper, 4);
        mLockAwbSwitchId = addSwitch(wrapper, lockWbKey,
                R.string.tap_locks_wb,
                sharedPreferences.getBoolean(lockWbKey, true));

        addSpace(wrapper, 4);
        wrapper.addView(summary);

        container.addView(wrapper);
    }

    /**
     * Reverse lookup by linear scan; returns the first key in iteration order whose value equals
     * the given one, nulls included, or null if none does.
     */
    private static <T, E> T getKeyByValue(Map<T, E> map, E value) {
        for (Map.Entry<T, E> entry : map.entrySet()) {
            if (Objects.equals(value, entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }

    /** Call on manual lock from the parent camera UI
     */
    public void onLock() {
        // Re-evaluates which focus and AWB controls show after a tap lock, keeping the current
        // header states; does nothing for the legacy API.
        LinearLayout container = mContainers.get(CAMERA_PAGE);
        if (!mUseCamera2) { return; }

        LinearLayout selectorContainer;
        CameraInfo cameraInfo = getActiveCameraInfo();

        // white balance
        selectorContainer = container.findViewById(mAwbSelectorId);
        Checkable awbSwitch = (Checkable)selectorContainer.getChildAt(0);
        showAwbControls(cameraInfo, awbSwitch.isChecked());

        // focus lock
        selectorContainer = container.findViewById(mFocusModeSelectorId);
        Checkable focusSwitch = (Checkable)selectorContainer.getChildAt(0);
        showFocusControls(cameraInfo, focusSwitch.isChecked());
    }

    /**
     * Header switch with the option_switch drawable as its button and no thumb; callers attach
     * their own checked listener.
     */
    private SwitchCompat collapsibleHdr(String title, boolean checked) {
        SwitchCompat switchCompat = new SwitchCompat(mContext);
        switchCompat.setText(title);
        switchCompat.setButtonDrawable(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.option_switch, null));
        switchCompat.setThumbDrawable(null);
        switchCompat.setChecked(checked);
        return switchCompat;
    }

    /**
     * Tears down: cancels posted log lines, detaches from the event log, hides pages, empties the
     * containers and clears the tab row. The view ids kept in fields then match no view, so the
     * update methods find nothing.
     */
    public void removeAllViews() {
        mHandler.removeCallbacksAndMessages(null);
        EventLog.getInstance().setListener(null);
        for (ScrollView page : mPages) {
            page.setVisibility(View.INVISIBLE);
        }
        for (LinearLayout container : mContainers) {
            container.removeAllViews();
        }
        mLogText.setText("");
        mTabContainer.clearOnTabSelectedListeners();
        mTabContainer.removeAllTabs();
    }

    /**
     * Appends one line, trims the view to the last 500 lines and scrolls the log page to the
     * bottom once layout has run; it must run on the main thread.
     */
    private void addLogLine(@NonNull String log) {
        mLogText.append(log);
        mLogText.append("\n");
        removeLinesFromTextView();
        ScrollView scrollView = mPages.get(LOG_PAGE);
        scrollView.post(() -> scrollView.fullScroll(ScrollView.FOCUS_DOWN));
    }

    /**
     * Puts a hint first when no log file location is set, then the lines the event log already
     * holds.
     */
    private void setLogText(Context context) {
        if (MediaFileSettings.logUri(context) == null) {
            addLogLine(context.getString(R.string.file_log_hint));
        }
        mLogText.append(EventLog.getInstance().toString());
    }

    /**
     * Shows one line per message in the stats text; a message with exactly one colon fills the two
     * arguments of the error template, others are shown as they are, and a null or empty map
     * clears the text. "cam:timeout" fills the template with "cam" and "timeout".
     */
    @SuppressWarnings("deprecation")
    public void setConnectionInfoMessage(Map<Long, String> messageMap) {
        if (messageMap != null && !messageMap.isEmpty()) {
            StringBuilder log = new StringBuilder();
            for (String s : messageMap.values()) {
                String[] parts = s.split(":");
                if (parts.length == 2) {
                    log.append(mContext.getString(R.string.notification_error, parts[0], parts[1]));
                } else {
                    log.append(s);
                }
                log.append("<br>");
            }
            // Removes the final "<br>", which is 4 characters long.
            log.setLength(log.length() - 4);
            mStatsText.setText(HtmlCompat.fromHtml(log.toString(), HtmlCompat.FROM_HTML_MODE_LEGACY));
        } else {
            mStatsText.setText("");
        }
    }
    /**
     * Deletes the first line until at most 500 remain; line positions come from the view's Layout,
     * so the view must have been laid out.
     */
    private void removeLinesFromTextView() {
        int lines = mLogText.getLineCount() - 500;
        if (lines > 0) {
            for (int i = 0; i < lines; ++i) {
                mLogText.getEditableText().delete(mLogText.getLayout().getLineStart(0), mLogText.getLayout().getLineEnd(0));
            }
        }
    }

    /**
     * Same literal as the key checked in addOptionsGroup for the camera2 focus group.
     */
    public final String focusCamera2Key = "focus_mode_camera2";
    /**
     * Key of the input selector; its clicks go to onSetPreferredAudioDevice, never to
     * onCameraOptionChange.
     */
    private final String audioInputKey = "audio_input";

    /**
     * Loads all image layers ordered by zIndex, marks the active ones in mOverlays and adds a
     * checkbox group; with none stored it adds nothing and leaves mHasLayers false.
     */
    private void addLayersSection() {
        Box<ImageLayerConfig> layerBox = ObjectBox.get().boxFor(ImageLayerConfig.class);
        QueryBuilder<ImageLayerConfig> layerQueryBuilder = layerBox.query().order(ImageLayerConfig_.zIndex);
        Query<ImageLayerConfig> layerQuery = layerQueryBuilder.build();
        List<ImageLayerConfig> objectItems = new ArrayList<>(layerQuery.find());
        mHasLayers = !objectItems.isEmpty();
        if (!mHasLayers) {
            return;
        }
        int len = objectItems.size();
        String[] entries = new String[len];
        Long[] values = new Long[len];
        mOverlays.clear();
        for (int i = 0; i < objectItems.size(); ++i) {
            ImageLayerConfig item = objectItems.get(i);
            entries[i] = item.name;
            values[i] = item.id;
            if (item.active) {
                mOverlays.add(item.id);
            }
        }
        String prefKey = mContext.getString(R.string.layers_active_list_key);
        String title = mContext.getString(R.string.layers_active_list_title);
        LinearLayout container = mContainers.get(LAYERS_PAGE);
        addSpace(container, 8);
        // A negative maximum turns the cap off in updateCheckBoxGroup.
        addCheckboxGroup(container, prefKey, title, entries, values, mOverlays, false,/*ignored*/-1);
    }

    /**
     * Writes the new active flag back to the store; an id no longer present is ignored.
     */
    private void changeOverlay(long id, boolean isChecked) {
        Box<ImageLayerConfig> objectBox = ObjectBox.get().boxFor(ImageLayerConfig.class);
        ImageLayerConfig overlay = objectBox.get(id);
        if (overlay == null) {
            return;
        }
        overlay.active = isChecked;
        objectBox.put(overlay);
    }

    /* ######################## weblayers #############################*/

    private void addWebLayersSection() {
        // Same as addLayersSection for web layers, but at most WEB_MAX may be active at once and
        // expanding the group scrolls the page to the bottom.
        Box<WebLayerConfig> layerBox = ObjectBox.get().boxFor(WebLayerConfig.class);
        QueryBuilder<WebLayerConfig> layerQueryBuilder = layerBox.query().order(WebLayerConfig_.zIndex);
        Query<WebLayerConfig> layerQuery = layerQueryBuilder.build();
        List<WebLayerConfig> objectItems = layerQuery.find();
        mHasWebLayers = !objectItems.isEmpty();
        if (!mHasWebLayers) {
            return;
        }
        int len = objectItems.size();
        String[] entries = new String[len];
        Long[] values = new Long[len];
        mWebOverlays.clear();
        for (int i = 0; i < objectItems.size(); ++i) {
            WebLayerConfig item = objectItems.get(i);
            entries[i] = item.name;
            values[i] = item.id;
            if (item.active) {
                mWebOverlays.add(item.id);
            }
        }
        String prefKey = mContext.getString(R.string.weblayers_active_list_key);
        String title = mContext.getString(R.string.weblayers_active_list_title);
        LinearLayout container = mContainers.get(LAYERS_PAGE);
        addSpace(container, 8);
        addCheckboxGroup(container, prefKey, title, entries, values, mWebOverlays,true, PreferenceFragmentImageLayerWeb.WEB_MAX);
    }

    /**
     * Writes the web layer's active flag back to the store; an id no longer present is ignored.
     */
    private void changeWebOverlay(long id, boolean isChecked) {
        Box<WebLayerConfig> objectBox = ObjectBox.get().boxFor(WebLayerConfig.class);
        WebLayerConfig overlay = objectBox.get(id);
        if (overlay == null) {
            return;
        }
        overlay.active = isChecked;
        objectBox.put(overlay);
    }

    /**
     * Uuids of cameras allowed in the flip list.
     */
    private List<String> mActiveUuids = new ArrayList<>();
    private int mAudioInputSelectorId;
    private int mAudioInputHintId;
    private int mAudioFxHintId;
    private int mMicrophoneInfoHintId;

    /**
     * Selectable inputs by id string, in the order the system listed them; empty unless routing
     * was set up on API 24+.
     */
    private final Map<String, AudioDeviceInfo> mAudioDevices = new LinkedHashMap<>();

    /**
     * Updates the audio page from a recording configuration: on API 29+ the effects in use, then,
     * when inputs are listed, the selector and the active input. Does nothing below API 24.
     */
    public void onAudioRecordingConfigurationChanged(AudioRecordingConfiguration config) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return;
        }
        final LinearLayout container = mContainers.get(AUDIO_PAGE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            LinearLayout fxHint = container.findViewById(mAudioFxHintId);
            List<AudioEffect.Descriptor> effects = config.getClientEffects();
            if (!effects.isEmpty()) {
                // Child 1 is the hint's text view, after the header switch.
                TextView text = (TextView) fxHint.getChildAt(1);
                List<String> names = new ArrayList<>();
                for (AudioEffect.Descriptor desc : effects) {
                    names.add(desc.name + " [" + desc.implementor + "]");
                }
                text.setText(String.join(System.lineSeparator(), names));
                fxHint.setVisibility(View.VISIBLE);
            } else {
                fxHint.setVisibility(View.GONE);
            }
        }

        // Inputs exist only if routing was built, so the selector becomes visible from the first
        // configuration on.
        if (!mAudioDevices.isEmpty()) {
            container.findViewById(mAudioInputSelectorId).setVisibility(View.VISIBLE);
            LinearLayout inputHint = container.findViewById(mAudioInputHintId);
            AudioDeviceInfo device = config.getAudioDevice();
            if (device == null) {
                inputHint.setVisibility(View.GONE);
            } else {
                TextView text = (TextView) inputHint.getChildAt(1);
                StringBuilder info = new StringBuilder();
                info.append(toString(device));
                // On API 29+ a silenced client adds a warning line under the device.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && config.isClientSilenced()) {
                    info.append("\n");
                    info.append(mContext.getString(R.string.audio_input_sharing_warning));
                }
                text.setText(info.toString());
                inputHint.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Fills the microphone hint with one line per microphone; it needs routing set up, and the
     * hint id exists only on API 29+.
     */
    public void setActiveMicrophonesInfo(List<MicrophoneInfo> microphones) {
        if (mAudioDevices.isEmpty()) {
            return;
        }
        LinearLayout micHint = mContainers.get(AUDIO_PAGE).findViewById(mMicrophoneInfoHintId);
        if (microphones != null && !microphones.isEmpty()) {
            TextView text = (TextView) micHint.getChildAt(1);
            List<String> lines = new ArrayList<>();
            for (MicrophoneInfo mic : microphones) {
                String line = mContext.getString(R.string.microphone_info, mic.getDescription(), mic.getAddress(),
                        locationToString(mic.getLocation()), directionalityToString(mic.getDirectionality()));
                // sensitivity is reported only when known
                if (mic.getSensitivity() > -Float.MAX_VALUE) {
                    line = line + " " + mic.getSensitivity() + "dBFS";
                }
                lines.add(line);
            }
            text.setText(String.join(System.lineSeparator(), lines));
            micHint.setVisibility(View.VISIBLE);
        } else {
            micHint.setVisibility(View.GONE);
        }
    }

    /**
     * Names the directionality constants; any other value gives UNKNOWN.
     */
    private String directionalityToString(int directionality) {
        switch (directionality) {
            case MicrophoneInfo.DIRECTIONALITY_OMNI:
                return "OMNI";
            case MicrophoneInfo.DIRECTIONALITY_BI_DIRECTIONAL:
                return "BI_DIRECTIONAL";
            case MicrophoneInfo.DIRECTIONALITY_CARDIOID:
                return "CARDIOID";
            case MicrophoneInfo.DIRECTIONALITY_HYPER_CARDIOID:
                return "HYPER_CARDIOID";
            case MicrophoneInfo.DIRECTIONALITY_SUPER_CARDIOID:
                return "SUPER_CARDIOID";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Names the location constants; any other value gives UNKNOWN.
     */
    private String locationToString(int location) {
        switch (location) {
            case MicrophoneInfo.LOCATION_MAINBODY:
                return "MAINBODY";
            case MicrophoneInfo.LOCATION_MAINBODY_MOVABLE:
                return "MAINBODY_MOVABLE";
            case MicrophoneInfo.LOCATION_PERIPHERAL:
                return "PERIPHERAL";
            default:
                return "UNKNOWN";
        }
    }
}
