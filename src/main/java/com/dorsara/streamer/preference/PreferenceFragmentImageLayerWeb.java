/*
 * Builds the web-layer screen from WebLayerConfig records, rebuilding it on every resume. At most
 * WEB_MAX layers may be active. When the cap is already reached at load time, inactive rows are
 * disabled, and each toggle goes through Utils.selectMax on the category before the active flag is
 * saved. A long press stores the record as "edited_layer" and opens the editor in web mode.
 */
package com.dorsara.streamer.preference;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;

import com.dorsara.streamer.ObjectBox;
import com.dorsara.streamer.R;
import com.dorsara.streamer.WebLayerConfig;
import com.dorsara.streamer.WebLayerConfig_;

import io.objectbox.Box;

import java.util.ArrayList;
import java.util.List;

public class PreferenceFragmentImageLayerWeb extends PreferenceFragmentBase {
    /**
     * The cap on active web layers. It is compared with activeNumWeb's count and passed to
     * Utils.selectMax.
     */
    public static int WEB_MAX = 5;
    private static final String KEY_ADD_WEB = "add_weblayer";

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        this.addPreferencesFromResource(R.xml.prefs_image_layers_web);
    }

    @Override
    public void onResume() {
        super.onResume();
        loadLayersWeb();
    }

    private void loadLayersWeb() {
        Context ctx = getCtx();
        if (ctx == null) {
            return;
        }
        final PreferenceCategory category = findPreference(ctx.getString(R.string.weblayers_list_category_key));
        if (category == null) {
            return;
        }


        // Clearing first keeps each resume from duplicating rows.
        category.removeAll();


        // The active count is taken once, before any rows are built, and decides whether inactive
        // rows are disabled.
        long active_num_web = activeNumWeb();

        final List<WebLayerConfig> items = getListWeb();

        for (WebLayerConfig item : items) {
            String id = Long.toString(item.id);


            final CheckBoxPreference preference = new LongClickableCheckBoxPreference(ctx, (key) -> {
                FragmentActivity activity = this.getActivity();
                if (activity != null) {
                    setEditedWeb(key);
                    Utils.editLayer(activity, true);
                }
            });

            // Web layers show the whole decoded url, not just its last segment.
            String summary = Uri.decode(item.url);

            preference.setTitle(item.name);
            preference.setKey(id);
            preference.setSummary(summary);
            preference.setChecked(item.active);
            // For example, with WEB_MAX 5 and 5 of 8 layers active, the 3 inactive rows are
            // disabled. Below the cap no row's enabled state is set here.
            if (active_num_web >= WEB_MAX) {
                preference.setEnabled(item.active);
            }

            preference.setPersistent(false);

            preference.setOnPreferenceChangeListener((pref, newValue) -> {
                String key = pref.getKey();
                if (key == null) {
                    return false;
                }
                boolean isChecked = (boolean) newValue;
                // The whole category and the new state go to Utils.selectMax first, and only then
                // is the active flag written to the box.
                Utils.selectMax(category, key, isChecked, WEB_MAX);
                setActiveWeb(pref.getKey(), isChecked);
                return true;
            });

            category.addPreference(preference);
        }
        category.addPreference(buttonPreference(ctx, KEY_ADD_WEB, R.string.pref_add_weblayer_title, mClickListener));
        PreferenceScreen deleteMultiple = getPreferenceManager().createPreferenceScreen(ctx);
        // Opens the web-layer manager screen.
        deleteMultiple.setFragment(PreferenceFragmentWebLayerManager.class.getName());
        deleteMultiple.setTitle(getString(R.string.pref_weblayer_manager_title));
        deleteMultiple.setPersistent(false);

        category.addPreference(deleteMultiple);

    }

    protected List<WebLayerConfig> getListWeb() {
        Box<WebLayerConfig> box = ObjectBox.get().boxFor(WebLayerConfig.class);
        return new ArrayList<>(box.query().order(WebLayerConfig_.zIndex).build().find());
    }

    @Override
    protected int getTitleRes() {
        return R.string.pref_fragment_header_overlays;
    }

    protected void setEditedWeb(String key) {
        Box<WebLayerConfig> box = ObjectBox.get().boxFor(WebLayerConfig.class);
        WebLayerConfig webLayerConfig = box.get(Long.parseLong(key));
        DataHolder.getInstance().put("edited_layer", webLayerConfig);
    }

    protected void setActiveWeb(String key, boolean active) {
        Box<WebLayerConfig> box = ObjectBox.get().boxFor(WebLayerConfig.class);
        WebLayerConfig webLayerConfig = box.get(Long.parseLong(key));
        webLayerConfig.active = active;
        box.put(webLayerConfig);
    }

    private final Preference.OnPreferenceClickListener mClickListener = preference -> {
        if (KEY_ADD_WEB.equals(preference.getKey())) {
            Utils.addLayer(getActivity(), true);
        }
        return false;
    };

    /**
     * Counts active web layers by fetching only the ids of matching records.
     */
    protected long activeNumWeb() {
        Box<WebLayerConfig> box = ObjectBox.get().boxFor(WebLayerConfig.class);
        long[] ids = box.query().equal(WebLayerConfig_.active, true).build().findIds();
        return ids.length;
    }
}
