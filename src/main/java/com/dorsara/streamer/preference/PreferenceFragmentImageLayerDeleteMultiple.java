/*
 * Shows every image layer as an unchecked checkbox so several can be deleted at once. It gives
 * PreferenceFragmentBaseDeleteMultiple the rows, the confirmation title and body resources, and
 * the delete action. The rows are rebuilt from the box on each load, and the screen pops itself
 * off the back stack once no layers remain.
 */
package com.dorsara.streamer.preference;

import android.content.Context;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceScreen;

import com.dorsara.streamer.ImageLayerConfig;
import com.dorsara.streamer.ImageLayerConfig_;
import com.dorsara.streamer.ObjectBox;
import com.dorsara.streamer.R;
import com.dorsara.streamer.overlay.ImageLayerType;

import io.objectbox.Box;

import java.util.List;

public class PreferenceFragmentImageLayerDeleteMultiple extends PreferenceFragmentBaseDeleteMultiple {
    @Override
    protected int getTitleRes() {
        return R.string.pref_activity_header_layer_manager;
    }

    @Override
    protected void loadItems() {
        Context ctx = getCtx();
        if (ctx == null) {
            return;
        }
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        // Clearing first keeps repeated loads from duplicating rows.
        preferenceScreen.removeAll();

        List<ImageLayerConfig> items = get();

        // With no layers left, e.g. after deleting them all, this screen pops itself; queued, as
        // this also runs while the screen is being created.
        if (items.size() == 0) {
            FragmentActivity activity = this.getActivity();
            if (activity != null) {
                activity.getSupportFragmentManager().popBackStack();
            }
            return;
        }

        for (ImageLayerConfig item : items) {
            CheckBoxPreference preference = new CheckBoxPreference(ctx);
            preference.setTitle(item.name);
            preference.setKey(Long.toString(item.id));

            String summary;

            // IMAGE-type layers show the last path segment of their decoded url. Other layer types
            // show cacheUrl unchanged.
            if (item.type == ImageLayerType.IMAGE.ordinal()) {
                summary = Uri.decode(item.url);

                int i = summary.lastIndexOf('/');
                if (i > 0) {
                    summary = summary.substring(i + 1);
                }
            }
            else {
                summary = item.cacheUrl;
            }

            preference.setSummary(summary);
            // Every row starts unchecked, so nothing is marked for deletion until the user ticks
            // it; mChangeListener receives each toggle.
            preference.setChecked(false);

            preference.setPersistent(false);
            preference.setOnPreferenceChangeListener(mChangeListener);

            preferenceScreen.addPreference(preference);
        }

        // The base class's loadItems runs only after all rows have been added.
        super.loadItems();
    }

    protected List<ImageLayerConfig> get() {
        Box<ImageLayerConfig> box = ObjectBox.get().boxFor(ImageLayerConfig.class);
        // Layers come back sorted by zIndex, matching the order on the main layer screen.
        return box.query().order(ImageLayerConfig_.zIndex).build().find();
    }

    @Override
    int getCnfTitle() {
        return R.string.delete_layers_cnf_title;
    }

    @Override
    int getCnfBody() {
        return R.string.delete_layers_cnf_text;
    }

    @Override
    void delete(List<Long> items) {
        // Removes all records whose ids are in the list with one call.
        ObjectBox.get().boxFor(ImageLayerConfig.class).removeByIds(items);
    }
}
