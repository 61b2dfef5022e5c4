/*
 * Builds the image-layer settings screen from the ImageLayerConfig records in ObjectBox, and
 * rebuilds it on every resume. Each layer becomes a checkbox: toggling it writes the active flag
 * straight back to the box, and a long press stores the record in DataHolder before opening the
 * editor. The same layer list fills the standby and pause multi-select lists with ids and names.
 * layerIdMap, refilled on each load, turns the stored ids into the names shown in their summaries.
 * The test action runs an OverlayLoader with this fragment as its listener, collects per-image
 * results in mLoadResult and shows them in a dialog once loading completes.
 */
package com.dorsara.streamer.preference;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;

import com.dorsara.streamer.ImageLayerConfig;
import com.dorsara.streamer.ImageLayerConfig_;
import com.dorsara.streamer.ObjectBox;
import com.dorsara.streamer.R;
import com.dorsara.streamer.overlay.OverlayLoader;
import com.dorsara.streamer.overlay.OverlayLoaderListener;
import com.dorsara.streamer.overlay.OverlayPreviewActivity;

import io.objectbox.Box;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PreferenceFragmentImageLayer extends PreferenceFragmentBase implements OverlayLoaderListener {
    /**
     * Maps each layer id string to its layer name. loadLayers refills it and getLayersListString
     * reads it, so summaries only know layers from the latest load.
     */
    private final Map<String, String> layerIdMap = new HashMap<>();
    /**
     * Key of the add button row; mClickListener matches clicks against it.
     */
    private static final String KEY_ADD = "add_layer";

    private ActivityResultLauncher<Intent> mOverlayPreviewResultLauncher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration happens during creation because AndroidX requires launchers to be
        // registered before the fragment is started. openPreview only uses this launcher to start
        // the preview and ignores the result.
        mOverlayPreviewResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), result -> {
                    // Nothing to do, just wait for result to complete normally
                });
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        this.addPreferencesFromResource(R.xml.prefs_image_layers);
    }

    @Override
    public void onResume() {
        super.onResume();
        loadLayers();
        OverlayLoader.clearCache();
    }

    @Override
    public void onPause() {
        // Stops a layer test that is still loading when the screen goes away. mTestOverlay is null
        // if no test ran or if showLoadResult already finished one.
        if (mTestOverlay != null) {
            mTestOverlay.cancel(true);
        }
        super.onPause();
    }

    /**
     * Rebuilds the layer category from scratch. It does nothing when there is no context or when
     * the category is missing from the XML.
     */
    private void loadLayers() {
        Context ctx = getCtx();
        if (ctx == null) {
            return;
        }
        final PreferenceCategory category = findPreference(ctx.getString(R.string.layers_list_category_key));
        if (category == null) {
            return;
        }

        // Clearing first keeps repeated onResume calls from adding the rows twice.
        category.removeAll();

        final List<ImageLayerConfig> items = getList();
        List<CharSequence> layerNames = new ArrayList<>();
        List<CharSequence> layerIds = new ArrayList<>();
        final HashSet<String> allIdsSet = new HashSet<>();
        layerIdMap.clear();

        for (ImageLayerConfig item : items) {
            // The id in string form serves as the preference key; setEdited and setActive parse it
            // back with Long.parseLong.
            String id = Long.toString(item.id);
            layerNames.add(item.name);
            layerIds.add(id);
            layerIdMap.put(id, item.name);
            allIdsSet.add(id);


            // A long press passes the row key to setEdited, which stores the record as
            // "edited_layer" for the editor that Utils.editLayer opens next.
            final CheckBoxPreference preference = new LongClickableCheckBoxPreference(ctx, (key) -> {
                FragmentActivity activity = this.getActivity();
                if (activity != null) {
                    setEdited(key);
                    Utils.editLayer(activity, false);
                }
            });

            String summary;
            if (item.url != null) {
                summary = Uri.decode(item.url);

                int i = summary.lastIndexOf('/');
                if (i > 0) {
                    summary = summary.substring(i + 1);
                }
            } else {
                if (item.cacheUrl != null) {
                    summary = item.cacheUrl;
                } else {
                    summary = "";
                }
            }

            preference.setTitle(item.name);
            preference.setKey(id);
            preference.setSummary(summary);
            preference.setChecked(item.active);

            // Not persisted, because the checked state lives in the record's active flag rather
            // than in shared preferences.
            preference.setPersistent(false);

            // Returning true lets the checkbox take the new state after setActive has saved it; a
            // row without a key refuses the change.
            preference.setOnPreferenceChangeListener((pref, newValue) -> {
                String key = pref.getKey();
                if (key == null) {
                    return false;
                }
                boolean isChecked = (boolean) newValue;
                setActive(key, isChecked);
                return true;
            });

            category.addPreference(preference);
        }

        // After the layer rows come the add button and an entry that opens
        // PreferenceFragmentImageLayerManager.
        category.addPreference(buttonPreference(ctx, KEY_ADD, R.string.pref_add_layer_title, mClickListener));

        PreferenceScreen deleteMultiple = getPreferenceManager().createPreferenceScreen(ctx);
        deleteMultiple.setFragment(PreferenceFragmentImageLayerManager.class.getName());
        deleteMultiple.setTitle(getString(R.string.pref_layer_manager_title));
        deleteMultiple.setPersistent(false);

        category.addPreference(deleteMultiple);

        // Names and ids are built in the same zIndex order, so entry i's name belongs to entry
        // value i.
        CharSequence[] layerNamesArray = layerNames.toArray(new CharSequence[items.size()]);
        CharSequence[] layerIdsArray = layerIds.toArray(new CharSequence[items.size()]);
        MultiSelectListPreference standbyList = findPreference(ctx.getString(R.string.layers_standby_list_key));

        if (standbyList != null) {
            // Drops stored ids whose layers no longer exist, and saves the trimmed set only when
            // something was removed. getValues() is the preference's own set, which setValues()
            // clears before filling, so the trim works on a copy.
            Set<String> standbyIds = new HashSet<>(standbyList.getValues());
            int sizeBefore = standbyIds.size();
            if (standbyIds.retainAll(allIdsSet) ){
                if (standbyIds.size() != sizeBefore ) {
                    standbyList.setValues(standbyIds);
                }
            }
            // Entries are replaced on every load, so newly added layers appear and deleted ones
            // drop out. The summary is built from the stored ids through layerIdMap.
            standbyList.setOnPreferenceChangeListener(mChangeListener);
            standbyList.setEntries(layerNamesArray);
            standbyList.setEntryValues(layerIdsArray);
            standbyList.setSummary(getLayersListString(standbyList.getValues()));
        }

        // Same trimming and refresh as the standby list, applied to the pause list.
        MultiSelectListPreference pauseList = findPreference(ctx.getString(R.string.layers_pause_list_key));

        if (pauseList != null) {
            Set<String> pauseIds = new HashSet<>(pauseList.getValues());
            int sizeBefore = pauseIds.size();
            if (pauseIds.retainAll(allIdsSet) ){
                if (pauseIds.size() != sizeBefore ) {
                    pauseList.setValues(pauseIds);
                }
            }
            pauseList.setOnPreferenceChangeListener(mChangeListener);
            pauseList.setEntries(layerNamesArray);
            pauseList.setEntryValues(layerIdsArray);
            pauseList.setSummary(getLayersListString(pauseList.getValues()));
        }
        Preference testLayersPreference = findPreference(ctx.getString(R.string.layers_check_key));
        if (testLayersPreference != null) {
            testLayersPreference.setOnPreferenceClickListener(preference -> testLayers());
        }
        Preference openOverlayPreference = findPreference(ctx.getString(R.string.layers_preview_key));
        if (openOverlayPreference != null) {
            openOverlayPreference.setOnPreferenceClickListener(preference -> openPreview());
        }
    }

    /**
     * Refreshes a multi-select list's summary from the incoming selection, cast to Set<String>,
     * before it is saved. Returning true lets the new value be stored.
     */
    private final Preference.OnPreferenceChangeListener mChangeListener = (preference, newValue) -> {
        String key = preference.getKey();
        if (key == null) {
            return false;
        }

        if (preference instanceof MultiSelectListPreference) {
            Set<String> selectedLayerIds = (Set<String>) newValue;
            preference.setSummary(getLayersListString(selectedLayerIds));
        }
        return true;
    };

    /**
     * Only the add button reacts. Returning false reports the click as not handled.
     */
    private final Preference.OnPreferenceClickListener mClickListener = preference -> {
        if (KEY_ADD.equals(preference.getKey())) {
            Utils.addLayer(getActivity(), false);
        }
        return false;
    };

    /**
     * Joins the names of the given ids with ", " in the set's iteration order, skipping ids that
     * are missing from layerIdMap. For example, ids {3, 7, 9} where 9 has no entry give "Logo,
     * Banner". An empty set gives "".
     */
    private String getLayersListString(Set<String> layerIds) {
        StringBuilder result = new StringBuilder();
        for (String id : layerIds) {
            String layerName = layerIdMap.get(id);
            if (layerName != null) {
                if (result.length() != 0) {
                    result.append(", ");
                }
                result.append(layerName);
            }
        }
        return result.toString();
    }

    /**
     * Returns a mutable copy of the query result, sorted by zIndex.
     */
    protected List<ImageLayerConfig> getList() {
        Box<ImageLayerConfig> box = ObjectBox.get().boxFor(ImageLayerConfig.class);
        return new ArrayList<>(box.query().order(ImageLayerConfig_.zIndex).build().find());
    }

    @Override
    protected int getTitleRes() {
        return R.string.pref_fragment_header_overlays;
    }

    /**
     * The key must parse as a long. The fetched record is stored under "edited_layer" for the
     * editor.
     */
    protected void setEdited(String key) {
        Box<ImageLayerConfig> box = ObjectBox.get().boxFor(ImageLayerConfig.class);
        ImageLayerConfig imageLayerConfig = box.get(Long.parseLong(key));
        DataHolder.getInstance().put("edited_layer", imageLayerConfig);
    }

    /**
     * Reads the record, changes only its active flag and puts it back; the record must still
     * exist, because the result is used without a null check.
     */
    protected void setActive(String key, boolean active) {
        Box<ImageLayerConfig> box = ObjectBox.get().boxFor(ImageLayerConfig.class);
        ImageLayerConfig imageLayerConfig = box.get(Long.parseLong(key));
        imageLayerConfig.active = active;
        box.put(imageLayerConfig);
    }

    /**
     * Returns false, and does not open the preview, when there is no context or launcher.
     */
    protected boolean openPreview() {
        Context ctx = getCtx();
        if (ctx == null) {
            return false;
        }
        if (mOverlayPreviewResultLauncher == null) {
            return false;
        }
        Intent intent = new Intent(ctx, OverlayPreviewActivity.class);
        mOverlayPreviewResultLauncher.launch(intent);
        return true;
    }

    /**
     * State of one test run: testLayers sets both fields and showLoadResult clears them. The
     * result callbacks do nothing while mLoadResult is null.
     */
    OverlayLoader mTestOverlay ;
    StringBuilder mLoadResult;

    /**
     * Starts a fresh result buffer and loader with this fragment as listener. Per-image results
     * arrive through onImageLoaded and onLoadError, and the end of the run through
     * onImageLoadComplete.
     */
    private boolean testLayers() {
        Context ctx = getCtx();
        if (ctx == null) {
            return false;
        }
        mLoadResult = new StringBuilder();
        mTestOverlay = new OverlayLoader(ctx);
        mTestOverlay.setListener(this);
        mTestOverlay.loadAll();
        return true;
    }

    @Override
    public void onImageLoadComplete(OverlayLoader loader) {
        // Moves to the main thread, where the dialog has to be built and shown.
        new Handler(Looper.getMainLooper()).post(this::showLoadResult);
    }

    public void showLoadResult() {
        Context ctx = getCtx();
        if (ctx != null && mLoadResult != null) {
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(ctx)
                            .setMessage(mLoadResult.toString())
                            .setPositiveButton(android.R.string.ok, null)
                            .setCancelable(true);

            showDialog(builder);
        }

        // Clearing both fields ends the run, so any later callbacks return early.
        mTestOverlay = null;
        mLoadResult = null;
    }

    @Override
    public void onImageLoaded(String uri) {
        Context ctx = getCtx();
        if (ctx == null || mLoadResult == null) {
            return;
        }

        // Each success message gets the uri filled in and is appended to the buffer; any
        // separators come from the string resource.
        String message = String.format(ctx.getString(R.string.layer_test_success), uri);
        mLoadResult.append(message);
    }

    @Override
    public void onLoadError(String uri, String message) {
        Context ctx = getCtx();
        if (ctx == null || mLoadResult == null) {
            return;
        }

        String errorMessage = String.format(ctx.getString(R.string.layer_test_error), uri, message);
        mLoadResult.append(errorMessage);
    }
}
