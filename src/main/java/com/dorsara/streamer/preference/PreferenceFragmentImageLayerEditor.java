/*
 * Edits one overlay layer, either an image or text layer or a web layer, and stores it in the
 * ObjectBox database. The layer being edited comes from the shared DataHolder entry
 * "edited_layer"; when that entry is absent, the screen creates a new layer instead. onCreate
 * registers the image-file picker. onCreatePreferences inflates the XML, reads the web-layer flag
 * from the fragment arguments, fills the fields through loadRecord, and then sets summaries and
 * visibility. While the user edits, mChangeListener keeps summaries and dependent fields in step.
 * onSave sends the data to saveWebLayer or saveImageLayer; both use saveCommon for active state,
 * scale, position and z-order, store the record and pop the back stack. Positions are stored as
 * fractions, and a slider value v maps to 0.5 + v/200.
 */
package com.dorsara.streamer.preference;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.DropDownPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreference;

import com.dorsara.streamer.ImageLayerConfig;
import com.dorsara.streamer.ImageLayerConfig_;
import com.dorsara.streamer.ObjectBox;
import com.dorsara.streamer.R;
import com.dorsara.streamer.WebLayerConfig;
import com.dorsara.streamer.WebLayerConfig_;
import com.dorsara.streamer.overlay.ImageLayerType;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Locale;

public class PreferenceFragmentImageLayerEditor extends PreferenceFragmentBase {
    static String fragmentTag = "overlay_edit";
    /**
     * Keys of the preferences that get mChangeListener attached in onCreatePreferences. A
     * preference whose key is not listed here, such as the custom CSS field, gets no summary
     * updates from that listener.
     */
    private final static int[] BUNDLE_KEYS = new int[]{
            R.string.layer_name_key,
            R.string.layer_url_key,
            R.string.layer_type_key,
            R.string.layer_html_key,
            R.string.layer_active_key,
            R.string.layer_periodic_refresh_key,
            R.string.layer_periodic_refresh_interval_key,
            R.string.layer_scale_key,
            R.string.layer_position_key,
            R.string.layer_position_x_key,
            R.string.layer_position_y_key,
            R.string.layer_zorder_key,
            R.string.weblayer_width_key,
            R.string.weblayer_height_key,
            R.string.weblayer_scale_in_percents_key,
            R.string.weblayer_draw_key
    };

    /**
     * Argument key under which newInstance stores the web-layer flag for onCreatePreferences to
     * read.
     */
    private final static String WEB_LAYER = "web_layer";

    /**
     * Chooses between web-layer and image-layer behaviour in loading, visibility and saving. It
     * stays false when the fragment has no arguments.
     */
    private boolean mIsWebLayer;
    /**
     * Layer record being edited, set only by loadRecord. Null means a new layer is being created,
     * which shows the "new" panel, makes onDelete a no-op and makes the save methods build a fresh
     * config.
     */
    ImageLayerConfig mLayer;

    /**
     * saveCommon accepts a z-order only within -999999..999999; a value outside that range leaves
     * the stored zIndex unchanged.
     */
    static final int MAX_Z_ORDER = 999999;
    /**
     * Registered in onCreate. selectFile does nothing while it is still null.
     */
    private ActivityResultLauncher<Intent> mBrowseFileResultLauncher;

    /**
     * Passes the web-layer flag through the argument bundle, so the flag is still available when
     * the fragment is recreated from its arguments.
     */
    static PreferenceFragmentImageLayerEditor newInstance(boolean isWebLayer) {
        PreferenceFragmentImageLayerEditor fragment = new PreferenceFragmentImageLayerEditor();
        Bundle bundle = new Bundle();
        bundle.putBoolean(WEB_LAYER, isWebLayer);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Returns false only for a preference without a key, which rejects the change; every other
     * change is accepted after the matching summary or visibility update. The value passed in is
     * the new one, because the preference still holds the old value while this runs.
     */
    private final Preference.OnPreferenceChangeListener mChangeListener = (Preference preference, Object newValue) -> {
        String key = preference.getKey();
        if (null == key) {
            return false;
        }
        // Position preset changed: updates its summary and moves or hides the X and Y sliders to
        // match.
        if (getString(R.string.layer_position_key).equals(key)) {
            updatePosValue(newValue);
        } else if (getString(R.string.layer_position_x_key).equals(key)) {
            updatePosSlider(key, newValue);
        } else if (getString(R.string.layer_position_y_key).equals(key)) {
            updatePosSlider(key, newValue);
        } else if (getString(R.string.layer_scale_key).equals(key)) {
            // Scale slider: the summary shows the percentage, or "Off" at 0.
            updateSizeSlider(newValue);
        } else if (getString(R.string.layer_type_key).equals(key)) {
            ListPreference listType = findPreference(getString(R.string.layer_type_key));
            EditTextPreference urlPreference = findPreference(getString(R.string.layer_url_key));
            EditTextPreference htmlPreference = findPreference(getString(R.string.layer_html_key));
            Preference browseFile = findPreference(getString(R.string.layer_select_file_key));
            Preference layerHint = findPreference(getString(R.string.layer_hint_key));

            if (listType != null && urlPreference != null && htmlPreference != null && browseFile != null && layerHint != null) {
                // List values are strings holding an ImageLayerType ordinal. Any value other than
                // IMAGE is treated as the text type, which swaps the URL field, file browser and
                // hint for the HTML field.
                int index = Integer.parseInt((String) newValue);
                if (index == ImageLayerType.IMAGE.ordinal()) {
                    urlPreference.setVisible(true);
                    htmlPreference.setVisible(false);
                    listType.setSummary(getString(R.string.layer_type_picture));
                    browseFile.setVisible(true);
                    layerHint.setVisible(true);
                } else {
                    urlPreference.setVisible(false);
                    htmlPreference.setVisible(true);
                    listType.setSummary(getString(R.string.layer_type_text));
                    browseFile.setVisible(false);
                    layerHint.setVisible(false);
                }
            }
        } else if (getString(R.string.layer_periodic_refresh_key).equals(key)) {
            SwitchPreference updatePref = findPreference(getString(R.string.layer_periodic_refresh_key));
            EditTextPreference updateIntervalPref = findPreference(getString(R.string.layer_periodic_refresh_interval_key));
            if (updatePref != null && updateIntervalPref != null) {
                // The interval field is shown only while periodic refresh is switched on.
                updateIntervalPref.setVisible((Boolean) newValue);
            }
        } else if (getString(R.string.weblayer_draw_key).equals(key)) {
            ListPreference listDraw = findPreference(getString(R.string.weblayer_draw_key));
            if (listDraw != null) {
                int index = Integer.parseInt((String) newValue);
                // The list value is used as a position in weblayer_draw_entries, so the values
                // must be "0", "1", … in the same order as the entries.
                String[] values = getResources().getStringArray(R.array.weblayer_draw_entries);
                listDraw.setSummary(values[index]);
            }
        } else if (preference instanceof EditTextPreference || preference instanceof ListPreference) {
            String value = (String) newValue;
            if (null != value) {
                preference.setSummary(value);
            }
        }
        return true;
    };

    @Override
    protected int getTitleRes() {
        return R.string.pref_layer_editor_title;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Inflation must come before any findPreference call below, or every lookup returns null.
        addPreferencesFromResource(R.xml.prefs_image_layer_edit);
        Context ctx = getCtx();
        if (null == ctx) {
            return;
        }
        Bundle arguments = getArguments();
        if (null != arguments) {
            mIsWebLayer = arguments.getBoolean(WEB_LAYER);
        }

        // loadRecord fills the fields first; the update calls that follow pass null, so they read
        // the values just loaded and build the position and scale summaries from them.
        loadRecord();
        updatePosValue(null);
        updatePosSlider(ctx.getString(R.string.layer_position_x_key),null);
        updatePosSlider(ctx.getString(R.string.layer_position_y_key),null);
        updateSizeSlider(null);
        // Attached after the initial fill, so the values set in loadRecord and the calls above go
        // through no listener checks.
        setOnPreferenceChangeListener(ctx, BUNDLE_KEYS, mChangeListener);

        SeekBarPreference scalePreference = findPreference(ctx.getString(R.string.layer_scale_key));
        Preference scaleHintPreference = findPreference(ctx.getString(R.string.layer_scale_hint_key));
        if (scalePreference != null && scaleHintPreference != null) {
            // Web layers hide the scale slider and scale its content through the percent field
            // instead.
            scalePreference.setVisible(!mIsWebLayer);
            scaleHintPreference.setVisible(!mIsWebLayer);
        }

        Preference browseFilePreference = findPreference(ctx.getString(R.string.layer_select_file_key));
        if (null != browseFilePreference) {
            // The click opens the system image picker; selectFile returns true, so the click
            // counts as handled.
            browseFilePreference.setOnPreferenceClickListener(pref -> selectFile());
            if (mIsWebLayer) {
                browseFilePreference.setVisible(false);
            }
        }

        EditTextPreference zOrderPreference = findPreference(ctx.getString(R.string.layer_zorder_key));
        if (zOrderPreference != null) {
            // Signed number input, because saveCommon accepts negative z-orders down to
            // -MAX_Z_ORDER.
            zOrderPreference.setOnBindEditTextListener(
                    editText -> editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED)
            );
        }

        PreferenceCategory newLayerPreferenceCategory = findPreference(ctx.getString(R.string.layer_new_panel_key));
        if (newLayerPreferenceCategory != null) {
            // The "new" and "edit" panels are mutually exclusive, chosen by whether loadRecord
            // found an edited layer.
            newLayerPreferenceCategory.setVisible(mLayer == null);
        }
        PreferenceCategory editLayerPreferenceCategory = findPreference(ctx.getString(R.string.layer_edit_panel_key));
        if (editLayerPreferenceCategory != null) {
            editLayerPreferenceCategory.setVisible(mLayer != null);
        }

        SwitchPreference activeLayerPreference = findPreference(ctx.getString(R.string.layer_active_key));
        if (activeLayerPreference != null) {
            activeLayerPreference.setVisible(!mIsWebLayer);
        }

        Preference layerHint = findPreference(ctx.getString(R.string.layer_hint_key));
        if (layerHint != null) {
            if (mIsWebLayer) {
                layerHint.setVisible(false);
            }
        }

        // Viewport settings, custom CSS and the draw-target list appear only for web layers.
        PreferenceCategory viewportPreferenceCategory = findPreference(ctx.getString(R.string.weblayer_viewport_category_key));
        if (viewportPreferenceCategory != null) {
            viewportPreferenceCategory.setVisible(mIsWebLayer);
        }
        EditTextPreference pageWidthPreference = findPreference(ctx.getString(R.string.weblayer_width_key));
        EditTextPreference pageHeightPreference = findPreference(ctx.getString(R.string.weblayer_height_key));
        if (pageWidthPreference != null && pageHeightPreference != null) {
            pageWidthPreference.setOnBindEditTextListener(
                    editText -> editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED)
            );
            pageHeightPreference.setOnBindEditTextListener(
                    editText -> editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED)
            );
        }
        EditTextPreference scalePercentPreference = findPreference(ctx.getString(R.string.weblayer_scale_in_percents_key));
        if (scalePercentPreference != null) {
            scalePercentPreference.setOnBindEditTextListener(
                    editText -> editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED)
            );
        }
        EditTextPreference customCssPreference = findPreference(ctx.getString(R.string.weblayer_custom_css_key));
        if (customCssPreference != null) {
            customCssPreference.setVisible(mIsWebLayer);
        }
        ListPreference listDraw = findPreference(ctx.getString(R.string.weblayer_draw_key));
        if (listDraw != null) {
            listDraw.setVisible(mIsWebLayer);
        }

        SwitchPreference updatePref = findPreference(ctx.getString(R.string.layer_periodic_refresh_key));
        EditTextPreference updateIntervalPref = findPreference(ctx.getString(R.string.layer_periodic_refresh_interval_key));
        if (updatePref != null && updateIntervalPref != null) {
            // Refresh settings are hidden for web layers, and saveWebLayer never writes
            // updateInterval.
            if (mIsWebLayer) {
                updatePref.setVisible(false);
                updateIntervalPref.setVisible(false);
            }
            updateIntervalPref.setOnBindEditTextListener(
                    editText -> editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED)
            );
        }
    }

    @SuppressLint("DefaultLocale")
    private void loadRecord() {
        Context ctx = getCtx();
        if (null == ctx) {
            return;
        }
        mLayer = null;

        EditTextPreference zOrderPreference = findPreference(ctx.getString(R.string.layer_zorder_key));
        ListPreference listType = findPreference(ctx.getString(R.string.layer_type_key));
        EditTextPreference htmlPreference = findPreference(ctx.getString(R.string.layer_html_key));
        SwitchPreference updatePref = findPreference(ctx.getString(R.string.layer_periodic_refresh_key));
        EditTextPreference updateIntervalPref = findPreference(ctx.getString(R.string.layer_periodic_refresh_interval_key));
        ListPreference listDraw = findPreference(ctx.getString(R.string.weblayer_draw_key));

        Object editedLayer = DataHolder.getInstance().get("edited_layer");
        if (null == editedLayer) {
            if (zOrderPreference != null) {
                // A new layer is placed one above the highest stored z-order of its kind: a
                // maximum of 4 gives 5, and an empty store gives 0 + 1 = 1.
                int zOrder = getMaxZOrder(mIsWebLayer) + 1;
                String strValue = Integer.toString(zOrder);
                zOrderPreference.setText(strValue);
                zOrderPreference.setSummary(strValue);
            }
            if (listType != null) {
                listType.setVisible(!mIsWebLayer);
                // Shows the label of the list's current value as its summary.
                listType.setSummary(listType.getEntry());
            }
            if (htmlPreference != null) {
                htmlPreference.setVisible(false);
            }
            if (updatePref != null && updateIntervalPref != null) {
                updatePref.setChecked(false);
                String strValue = getString(R.string.layer_periodic_refresh_interval_default);
                updateIntervalPref.setText(strValue);
                updateIntervalPref.setSummary(strValue);
                updateIntervalPref.setVisible(false);
            }
            if (null != listDraw) {
                listDraw.setSummary(listDraw.getEntry());
            }
            return;
        }

        // WebLayerConfig is a subclass of ImageLayerConfig, so both kinds arrive through this
        // field; the web-specific fields are read after the second cast further down.
        mLayer = (ImageLayerConfig) editedLayer;
        if (null != mLayer.name) {
            EditTextPreference namePreference = findPreference(ctx.getString(R.string.layer_name_key));
            if (null != namePreference) {
                namePreference.setText(mLayer.name);
                namePreference.setSummary(mLayer.name);
            }
        }

        EditTextPreference urlPreference = findPreference(ctx.getString(R.string.layer_url_key));
        Preference browseFile = findPreference(getString(R.string.layer_select_file_key));
        Preference layerHint = findPreference(getString(R.string.layer_hint_key));
        if (listType != null && urlPreference != null && htmlPreference != null && browseFile != null && layerHint != null) {
            // Image layers show their URL. The field text keeps the encoded form, and only the
            // summary is percent-decoded for reading.
            if (ImageLayerType.IMAGE.ordinal() == mLayer.type) {
                if (null != mLayer.url) {
                    urlPreference.setText(mLayer.url);
                    urlPreference.setSummary(Uri.decode(mLayer.url));
                }
                htmlPreference.setVisible(false);
            } else {
                // For text layers, cacheUrl holds the HTML field's content rather than a
                // downloaded-file path.
                if (null != mLayer.cacheUrl) {
                    htmlPreference.setText(mLayer.cacheUrl);
                    htmlPreference.setSummary(mLayer.cacheUrl);
                }
                urlPreference.setVisible(false);
                browseFile.setVisible(false);
                layerHint.setVisible(false);
            }
            listType.setValue(Integer.toString(mLayer.type));
            listType.setSummary(listType.getEntry());
            // The type cannot be changed for an existing layer, so the change listener's type
            // branch runs only for new layers.
            listType.setEnabled(false);
            listType.setVisible(!mIsWebLayer);
        }

        SwitchPreference activeLayerPreference = findPreference(ctx.getString(R.string.layer_active_key));
        if (activeLayerPreference != null) {
            activeLayerPreference.setChecked(mLayer.active);
        }

        if (updatePref != null && updateIntervalPref != null) {
            // An updateInterval of 0 or less means no periodic refresh; the field then shows the
            // default interval, which is saved only if the user switches refresh on.
            boolean doUpdate = mLayer.updateInterval > 0;
            updatePref.setChecked(doUpdate);
            updateIntervalPref.setVisible(doUpdate);

            String strValue = doUpdate ?
                    Integer.toString(mLayer.updateInterval) :
                    ctx.getString(R.string.layer_periodic_refresh_interval_default);
            updateIntervalPref.setText(strValue);
            updateIntervalPref.setSummary(strValue);
        }

        SeekBarPreference scalePreference = findPreference(ctx.getString(R.string.layer_scale_key));
        if (scalePreference != null) {
            // Stored size is a fraction, and the slider shows percent: 0.35 becomes 35.
            scalePreference.setValue(Math.round(mLayer.displaySize * 100));
        }

        SeekBarPreference posXPreference = findPreference(ctx.getString(R.string.layer_position_x_key));
        if (null != posXPreference) {
            // The inverse of saveCommon's mapping: displayPosX 0.25 gives round(50) - 100 = -50,
            // and 0.5 gives 0 (centre).
            posXPreference.setValue(Math.round(mLayer.displayPosX * 200) - 100);
        }

        SeekBarPreference posYPreference = findPreference(ctx.getString(R.string.layer_position_y_key));
        if (null != posYPreference) {
            posYPreference.setValue(Math.round(mLayer.displayPosY * 200) - 100);
        }

        ListPreference posListPreference = findPreference(ctx.getString(R.string.layer_position_key));
        if (null != posListPreference) {
            // Builds a preset value such as "0.5:0.0" from the stored position and selects the
            // first list entry equal to it. The scan also stops at the first empty entry and
            // selects that one, so entries after it are never matched. If nothing matches and
            // there is no empty entry, the list keeps its current value.
            String strValue = String.format(Locale.US, "%1.1f:%1.1f", mLayer.displayPosX, mLayer.displayPosY);
            for (String str : ctx.getResources().getStringArray(R.array.layer_position_values)) {
                if (str.equals(strValue) || str.isEmpty()) {
                    posListPreference.setValueIndex(Arrays.asList(ctx.getResources().getStringArray(R.array.layer_position_values)).indexOf(str));
                    break;
                }
            }
        }

        if (zOrderPreference != null) {
            String value = String.format(Locale.US, "%d", mLayer.zIndex);
            zOrderPreference.setText(value);
            zOrderPreference.setSummary(value);
        }

        if (mIsWebLayer) {
            WebLayerConfig webLayer = (WebLayerConfig) mLayer;

            EditTextPreference pageWidthPreference = findPreference(ctx.getString(R.string.weblayer_width_key));
            EditTextPreference pageHeightPreference = findPreference(ctx.getString(R.string.weblayer_height_key));
            if (pageWidthPreference != null && pageHeightPreference != null) {
                pageWidthPreference.setText(Integer.toString(webLayer.width));
                pageWidthPreference.setSummary(Integer.toString(webLayer.width));
                pageHeightPreference.setText(Integer.toString(webLayer.height));
                pageHeightPreference.setSummary(Integer.toString(webLayer.height));
            }

            EditTextPreference customCssPreference = findPreference(ctx.getString(R.string.weblayer_custom_css_key));
            if (null != customCssPreference && !TextUtils.isEmpty(webLayer.customCss)) {
                customCssPreference.setText(webLayer.customCss);
            }

            EditTextPreference scalePercentPreference = findPreference(ctx.getString(R.string.weblayer_scale_in_percents_key));
            if (null != scalePercentPreference) {
                // A scale of 0 or less is shown as 100 percent.
                int scaleInPercent = webLayer.scaleInPercent > 0 ? webLayer.scaleInPercent : 100;
                String strScaleInPercent = Integer.toString(scaleInPercent);
                scalePercentPreference.setText(strScaleInPercent);
                scalePercentPreference.setSummary(strScaleInPercent);
            }

            if (null != listDraw) {
                listDraw.setValue(Integer.toString(webLayer.drawOn));
                listDraw.setSummary(listDraw.getEntry());
            }
        }
    }

    /**
     * Updates the position preset's summary and slider visibility. A null argument means "use the
     * stored value". When called from the listener, the summary is looked up from the new value,
     * because getEntry still returns the old entry at that point.
     */
    private void updatePosValue(Object newValue) {
        Context ctx = getCtx();
        if (null == ctx) {
            return;
        }
        @SuppressLint("RestrictedApi") DropDownPreference posListPreference = findPreference(ctx.getString(R.string.layer_position_key));
        if (null == posListPreference) {
            return;
        }
        String strValue;
        if (null == newValue) {
            strValue = posListPreference.getValue();
        } else {
            strValue = (String) newValue;
        }
        CharSequence title = posListPreference.getEntry();
        if (newValue != null) {
            int index = -1;
            String[] posValues = ctx.getResources().getStringArray(R.array.layer_position_values);
            String[] items = ctx.getResources().getStringArray(R.array.layer_positions);
            for (int i = 0; i < posValues.length; i++) {
                if (posValues[i].equals(strValue)) {
                    index = i;
                    break;
                }
            }
            if (index >= 0) {
                title = items[index];
            }
        }
        posListPreference.setSummary(title);

        // A value without ':' counts as custom and shows the X and Y sliders. A null value hides
        // them.
        boolean customPos = null != strValue && !strValue.contains(":");

        SeekBarPreference posXPreference = findPreference(ctx.getString(R.string.layer_position_x_key));
        SeekBarPreference posYPreference = findPreference(ctx.getString(R.string.layer_position_y_key));
        if (null != posXPreference && null != posYPreference) {
            posXPreference.setVisible(customPos);
            posYPreference.setVisible(customPos);

            // A preset moves both sliders to match: "0.5:1.0" gives x = round(100) - 100 = 0 and y
            // = round(200) - 100 = 100, and both summaries are refreshed. A value that does not
            // split into exactly two parts leaves the sliders as they were.
            if (null != strValue && strValue.contains(":")) {
                String[] position = strValue.split(":");
                if (2 == position.length) {
                    int value = Math.round(Float.parseFloat(position[0]) * 200) - 100;
                    posXPreference.setValue(value);
                    updatePosSlider(ctx.getString(R.string.layer_position_x_key), value);

                    value = Math.round(Float.parseFloat(position[1]) * 200) - 100;
                    posYPreference.setValue(value);
                    updatePosSlider(ctx.getString(R.string.layer_position_y_key), value);
                }
            }
        }
    }

    /**
     * Writes a slider summary as a direction label and a distance. On the X slider, -30 becomes
     * the left label followed by "30 %" and 40 becomes the right label followed by "40 %"; the Y
     * slider uses the top and bottom labels, and 0 shows the centre text.
     */
    private void updatePosSlider(String key, Object newValue) {
        Context ctx = getCtx();
        if (null == ctx) {
            return;
        }
        SeekBarPreference posPreference = findPreference(key);
        if (null == posPreference) {
            return;
        }
        boolean xPos = ctx.getString(R.string.layer_position_x_key).equals(key);
        String negativeLabel = xPos ?
                ctx.getString(R.string.layer_position_left) :
                ctx.getString(R.string.layer_position_top);
        String positiveLabel = xPos ?
                ctx.getString(R.string.layer_position_right) :
                ctx.getString(R.string.layer_position_bottom);
        int value;
        if (null == newValue) {
            value = posPreference.getValue();
        } else {
            // Slider values arrive as Integer, so the unboxing cast holds for SeekBarPreference
            // changes.
            value = (int) newValue;
        }

        if (value == 0) {
            posPreference.setSummary(R.string.layer_position_center);
        } else {
            posPreference.setSummary(String.format(Locale.US, "%s %d %%", value < 0 ? negativeLabel : positiveLabel, Math.abs(value)));
        }
    }

    /**
     * Same null-means-stored rule as the position sliders; 0 shows "Off", and any other value
     * shows "N %".
     */
    private void updateSizeSlider(Object newValue) {
        Context ctx = getCtx();
        if (null == ctx) {
            return;
        }
        SeekBarPreference scalePreference = findPreference(ctx.getString(R.string.layer_scale_key));
        if (null == scalePreference) {
            return;
        }
        int value;
        if (null == newValue) {
            value = scalePreference.getValue();
        } else {
            value = (int) newValue;
        }

        if (value == 0) {
            scalePreference.setSummary("Off");
        } else {
            scalePreference.setSummary(String.format(Locale.US, "%d %%", value));
        }
    }

    /**
     * Does nothing without a context. Otherwise it saves according to the mode chosen at creation,
     * not the runtime class of mLayer.
     */
    public void onSave() {
        Context ctx = getCtx();
        if (null == ctx) {
            return;
        }
        if (mIsWebLayer) {
            saveWebLayer(ctx);
        } else {
            saveImageLayer(ctx);
        }
    }

    /**
     * Validates the URL, fills the web-layer fields, stores the record and leaves the screen. An
     * invalid URL only shows a toast, so the user stays on the screen with their input intact.
     */
    private void saveWebLayer(Context ctx) {
        String name = null;
        String url = null;
        String scheme = null;
        String host = null;

        EditTextPreference namePreference = findPreference(ctx.getString(R.string.layer_name_key));
        EditTextPreference urlPreference = findPreference(ctx.getString(R.string.layer_url_key));
        if (null == namePreference || null == urlPreference) {
            return;
        }

        url = urlPreference.getText();
        if (null != url) {
            url = url.trim();
            try {
                URI u = new URI(url);
                scheme = u.getScheme();
                host = u.getHost();
            } catch (URISyntaxException e) {
                // bad URL
            }
        }
        // The URL must parse as a java.net.URI with a host and an http or https scheme; a string
        // without a scheme, or one that fails to parse, is rejected.
        if (null == host || (!"http".equals(scheme) && !"https".equals(scheme))) {
            showToast(R.string.weblayer_invalid_url);
            return;
        }

        WebLayerConfig webLayer;
        if (null == mLayer) {
            webLayer = new WebLayerConfig();
        } else {
            webLayer = (WebLayerConfig) mLayer;
        }

        name = namePreference.getText();
        // An empty name falls back to the URL's host.
        if (TextUtils.isEmpty(name)) {
            name = host;
        }
        webLayer.name = name;
        webLayer.url = url;

        saveCommon(ctx, webLayer);

        // The 1280x720 defaults apply when a field is empty or not a whole number, so bad input is
        // never saved.
        webLayer.width = 1280;
        webLayer.height = 720;

        EditTextPreference pageWidthPreference = findPreference(ctx.getString(R.string.weblayer_width_key));
        EditTextPreference pageHeightPreference = findPreference(ctx.getString(R.string.weblayer_height_key));
        if (pageWidthPreference != null && !TextUtils.isEmpty(pageWidthPreference.getText())) {
            try {
                webLayer.width = Integer.parseInt(pageWidthPreference.getText());
            } catch (NumberFormatException ignored) {
            }
        }
        if (pageHeightPreference != null && !TextUtils.isEmpty(pageHeightPreference.getText())) {
            try {
                webLayer.height = Integer.parseInt(pageHeightPreference.getText());
            } catch (NumberFormatException ignored) {
            }
        }

        EditTextPreference scalePercentPreference = findPreference(ctx.getString(R.string.weblayer_scale_in_percents_key));
        if (null != scalePercentPreference) {
            try {
                // A null or non-numeric value throws NumberFormatException and leaves
                // scaleInPercent unchanged.
                webLayer.scaleInPercent = Integer.parseInt(scalePercentPreference.getText());
            } catch (NumberFormatException ignored) {
            }
        }

        EditTextPreference customCssPreference = findPreference(ctx.getString(R.string.weblayer_custom_css_key));
        if (null != customCssPreference) {
            String customCss = customCssPreference.getText();
            if (TextUtils.isEmpty(customCss)) {
                webLayer.customCss = null;
            } else {
                // Non-breaking spaces are turned into ordinary spaces before the CSS is stored,
                // and empty CSS is stored as null.
                webLayer.customCss = customCss.replace('\u00A0', ' ');
            }
            customCssPreference.setVisible(mIsWebLayer);
        }

        ListPreference listDraw = findPreference(ctx.getString(R.string.weblayer_draw_key));
        if (null != listDraw) {
            webLayer.drawOn = Integer.parseInt(listDraw.getValue());
        }
        // ObjectBox put inserts the object when it has no id yet and updates it otherwise, so new
        // and edited layers share this path.
        ObjectBox.get()
                .boxFor(WebLayerConfig.class)
                .put(webLayer);

        FragmentActivity activity = getActivity();
        if (null != activity) {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            fragmentManager.popBackStack();
        }
    }

    /**
     * Handles both image and text layers. Image layers need a URL with a content, http or https
     * scheme and a last path segment; text layers need non-blank HTML. Either check failing shows
     * a toast and saves nothing.
     */
    private void saveImageLayer(Context ctx) {
        int type;
        String name = null;
        String url = null;
        ImageLayerConfig layer;

        EditTextPreference namePreference = findPreference(ctx.getString(R.string.layer_name_key));
        EditTextPreference urlPreference = findPreference(ctx.getString(R.string.layer_url_key));
        EditTextPreference htmlPreference = findPreference(ctx.getString(R.string.layer_html_key));
        ListPreference listType = findPreference(ctx.getString(R.string.layer_type_key));
        if (null == namePreference || null == urlPreference || null == htmlPreference || null == listType) {
            return;
        }

        type = Integer.parseInt(listType.getValue());
        if (type == ImageLayerType.IMAGE.ordinal()) {
            url = urlPreference.getText();
            String scheme = null;
            if (null != url) {
                url = url.trim();
                Uri uri = Uri.parse(url);
                // The last path segment is the default name, so a URL whose path ends in
                // "logo.png" gets the name "logo.png" unless the name field is filled.
                name = uri.getLastPathSegment();
                scheme = uri.getScheme();
            }
            if (null == name || !("content".equals(scheme) || "http".equals(scheme) || "https".equals(scheme))) {
                showToast(R.string.layer_invalid_url);
                return;
            }

            layer = mLayer;
            if (null == layer) {
                layer = new ImageLayerConfig();
            } else {
                // When an edited layer's URL changes, the cached file for the old URL is deleted
                // and cacheUrl is cleared, before the new URL replaces the old one.
                if (!layer.url.equals(url)) {
                    removeCachedFile();
                    layer.cacheUrl = null;
                }
            }
            layer.url = url;

            if (!TextUtils.isEmpty(namePreference.getText())) {
                name = namePreference.getText();
            }
            // name cannot be null here because of the check above. An empty name becomes "Layer
            // N", where N is the highest image-layer z-order plus one: a maximum of 2 gives "Layer
            // 3".
            if (name.isEmpty()) {
                int zOrder = getMaxZOrder(false) + 1;
                name = String.format("Layer %d", zOrder);
            }
            layer.name = name;
        } else {
            // For text layers, the trimmed HTML field is stored in cacheUrl, and the type is
            // written explicitly.
            String htmlPreviewCacheFilePath = htmlPreference.getText();
            if (null != htmlPreviewCacheFilePath) {
                htmlPreviewCacheFilePath = htmlPreviewCacheFilePath.trim();
            }

            if (TextUtils.isEmpty(htmlPreviewCacheFilePath)) {
                showToast(R.string.layer_invalid_html);
                return;
            }

            layer = mLayer;
            if (null == layer) {
                layer = new ImageLayerConfig();
            }

            name = namePreference.getText();
            if (TextUtils.isEmpty(name)) {
                int zOrder = getMaxZOrder(false) + 1;
                name = String.format("Layer %d", zOrder);
            }
            layer.name = name;

            layer.cacheUrl = htmlPreviewCacheFilePath;
            layer.type = type;
        }

        saveCommon(ctx, layer);

        SwitchPreference updatePref = findPreference(ctx.getString(R.string.layer_periodic_refresh_key));
        EditTextPreference updateIntervalPref = findPreference(ctx.getString(R.string.layer_periodic_refresh_interval_key));
        if (updatePref != null && updateIntervalPref != null) {
            String str = updateIntervalPref.getText();
            // The interval is written only when it is positive. If the switch is on but the
            // interval is zero, negative or not a number, the previous value is kept. If the
            // switch is off, 0 is stored, which disables periodic refresh.
            if (updatePref.isChecked() && str != null) {
                try {
                    int updateInterval = Integer.parseInt(str);
                    if (updateInterval > 0) {
                        layer.updateInterval = updateInterval;
                    }
                } catch (NumberFormatException ignored) {
                }
            } else {
                layer.updateInterval = 0;
            }
        }

        ObjectBox.get()
                .boxFor(ImageLayerConfig.class)
                .put(layer);

        FragmentActivity activity = getActivity();
        if (null != activity) {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            fragmentManager.popBackStack();
        }
    }

    /**
     * Copies the fields shared by both layer kinds, reversing loadRecord's conversions. Scale 35
     * becomes displaySize 0.35; slider -50 becomes displayPosX 0.5 + (-50/200) = 0.25. A z-order
     * that is not a number, or lies outside ±MAX_Z_ORDER, leaves zIndex unchanged.
     */
    private void saveCommon(Context ctx, ImageLayerConfig layer) {
        SwitchPreference activeLayerPreference = findPreference(ctx.getString(R.string.layer_active_key));
        if (activeLayerPreference != null) {
            layer.active = activeLayerPreference.isChecked();
        }
        SeekBarPreference scalePreference = findPreference(ctx.getString(R.string.layer_scale_key));
        if (null != scalePreference) {
            layer.displaySize = (float) scalePreference.getValue() / 100;
        }
        SeekBarPreference posXPreference = findPreference(ctx.getString(R.string.layer_position_x_key));
        if (null != posXPreference) {
            layer.displayPosX = .5f + ((float) posXPreference.getValue()) / 200;
        }
        SeekBarPreference posYPreference = findPreference(ctx.getString(R.string.layer_position_y_key));
        if (null != posYPreference) {
            layer.displayPosY = .5f + ((float) posYPreference.getValue()) / 200;
        }

        EditTextPreference zOrderPreference = findPreference(ctx.getString(R.string.layer_zorder_key));
        if (zOrderPreference != null) {
            try {
                int value = Integer.parseInt(zOrderPreference.getText());
                if (-MAX_Z_ORDER <= value && value <= MAX_Z_ORDER) {
                    layer.zIndex = value;
                }
            } catch (NumberFormatException ignored) {
                // incorrect z-order value
            }
        }
    }

    /**
     * Does nothing for a new layer. Otherwise it asks for confirmation with the layer's name; on
     * "yes" it deletes the record and leaves the screen through the activity's back handling.
     */
    public void onDelete() {
        Context ctx = getCtx();
        if (null == ctx) {
            return;
        }

        if (null == mLayer) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx)
                .setTitle(R.string.delete_layer_cnf_title)
                .setMessage(ctx.getString(R.string.delete_layer_cnf_text,
                mLayer.name))
                .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                    delete();

                    Activity activity = getActivity();
                    if (null != activity) {
                        activity.onBackPressed();
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .setCancelable(true);

        showDialog(builder);
    }

    /**
     * The DataHolder entry is removed before the null check, so the entry is cleared even when
     * there is no record. The box is chosen by the runtime class of mLayer, not by mIsWebLayer.
     */
    private void delete() {
        DataHolder.getInstance().remove("edited_layer");
        if (null == mLayer) {
            return;
        }

        if (mLayer instanceof WebLayerConfig) {
            ObjectBox.get()
                    .boxFor(WebLayerConfig.class)
                    .remove((WebLayerConfig) mLayer);
        } else {
            ObjectBox.get()
                    .boxFor(ImageLayerConfig.class)
                    .remove(mLayer);
        }
    }

    /**
     * Returns the highest zIndex in the image-layer box or the web-layer box by sorting descending
     * and taking the first result, or 0 when that box is empty.
     */
    private int getMaxZOrder(boolean isWebLayer) {
        ImageLayerConfig layer;
        if (!isWebLayer) {
            layer = ObjectBox.get()
                    .boxFor(ImageLayerConfig.class)
                    .query()
                    .orderDesc(ImageLayerConfig_.zIndex)
                    .build()
                    .findFirst();
        } else {
            layer = ObjectBox.get()
                    .boxFor(WebLayerConfig.class)
                    .query()
                    .orderDesc(WebLayerConfig_.zIndex)
                    .build()
                    .findFirst();
        }
        return layer == null ? 0 : layer.zIndex;
    }

    /**
     * Opens the system document picker for local image files and asks for a read grant that can be
     * persisted. The result arrives in onBrowseFileResult. It always returns true, so the
     * preference click counts as handled even when no picker activity exists.
     */
    private boolean selectFile() {
        if (null == mBrowseFileResultLauncher) {
            return true;
        }

        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            intent.setType("image/*");
            mBrowseFileResultLauncher.launch(intent);
        } catch (ActivityNotFoundException ignored) {
            // activity for ACTION_OPEN_DOCUMENT intent not found
        }
        return true;
    }

    /**
     * The launcher is registered here because registerForActivityResult must be called before the
     * fragment reaches the STARTED state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBrowseFileResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                this::onBrowseFileResult);
    }

    /**
     * Ignores cancelled or empty results. Otherwise it takes a persistable read permission, so the
     * saved content URI stays readable after a restart, then writes the URI into the URL field. A
     * failure to take the permission is only logged, and the URI is still used.
     */
    private void onBrowseFileResult(ActivityResult result) {
        if (Activity.RESULT_OK != result.getResultCode()) {
            return;
        }

        Intent data = result.getData();
        if (null == data) {
            return;
        }

        Uri uri = data.getData();
        if (null == uri) {
            return;
        }

        Context ctx = getCtx();
        if (null == ctx) {
            return;
        }

        ContentResolver resolver = ctx.getContentResolver();
        try {
            int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION;
            resolver.takePersistableUriPermission(uri, takeFlags);
        } catch (Exception e1) {
            Log.e("Settings", "Failed to get persis\u0435able permissions");
        }
        String strUri = uri.toString();

        // Setting the text directly skips mChangeListener, so the summary is set here,
        // percent-decoded as in loadRecord.
        EditTextPreference urlPreference = findPreference(getCtx().getString(R.string.layer_url_key));
        if (null != urlPreference) {
            urlPreference.setText(strUri);
            urlPreference.setSummary(Uri.decode(strUri));
        }
    }

    /**
     * Deletes the file at the edited layer's cacheUrl path if it exists and ignores whether the
     * deletion succeeded. It is called only when an image layer's URL changes.
     */
    private void removeCachedFile() {
        if (null != mLayer && null != mLayer.cacheUrl) {
            File file = new File(mLayer.cacheUrl);
            if (file.exists()) {
                file.delete();
            }
        }
    }
}
