/*
 * Lists the image layers as clickable rows on a screen built in code on top of a dummy XML
 * resource, and rebuilds it on every resume. Clicking a row stores its record in DataHolder and
 * then opens the editor. The add row opens layer creation, and the last row opens a
 * delete-multiple fragment, which is disabled when there are no layers. isWebLayer chooses the web
 * or image variant of the add title, the editor mode and the delete fragment.
 */
package com.dorsara.streamer.preference;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import com.dorsara.streamer.ImageLayerConfig;
import com.dorsara.streamer.ImageLayerConfig_;
import com.dorsara.streamer.ObjectBox;
import com.dorsara.streamer.R;
import com.dorsara.streamer.overlay.ImageLayerType;

import io.objectbox.Box;

import java.util.List;

public class PreferenceFragmentImageLayerManager extends PreferenceFragmentBase {
    /**
     * Key of the add row; the click listener treats any other key as a layer id.
     */
    protected static final String KEY_ADD = "add_layer";

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The dummy resource only provides a screen; loadLayers adds all rows.
        setPreferencesFromResource(R.xml.pref_dummy, rootKey);
    }

    @Override
    public void onResume() {
        super.onResume();
        loadLayers();
    }

   /**
    * Parses the row key as a long id and stores the fetched record under "edited_layer" for the
    * editor.
    */
   protected void setEdited(String key) {
        Box<ImageLayerConfig> box = ObjectBox.get().boxFor(ImageLayerConfig.class);
        ImageLayerConfig imageLayerConfig = box.get(Long.parseLong(key));
        DataHolder.getInstance().put("edited_layer", imageLayerConfig);
    }

    /**
     * Both branches return false. An edit click without an activity stops before setEdited, so
     * DataHolder is not changed.
     */
    private final Preference.OnPreferenceClickListener mClickListener = preference -> {
        String key = preference.getKey();
        if (KEY_ADD.equals(key)) {
            Utils.addLayer(getActivity(), isWebLayer());
        } else {
            FragmentActivity activity = this.getActivity();
            if (activity == null) {
                return false;
            }
            setEdited(key);
            Utils.editLayer(activity, isWebLayer());
        }
        return false;
    };

    private void loadLayers() {
        Context ctx = getCtx();
        if (ctx == null) {
            return;
        }
        final PreferenceScreen preferenceScreen = getPreferenceScreen();
        // Clearing first keeps each resume from adding the rows again.
        preferenceScreen.removeAll();

        final List<ImageLayerConfig> items = getList();

        for (ImageLayerConfig item : items) {
            String id = Long.toString(item.id);

            String summary;

            // IMAGE-type layers show the tail of their decoded url after the last slash. Other
            // types show cacheUrl.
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

            // Each row is a PreferenceScreen with no fragment set, so clicks go only to
            // mClickListener.
            final PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(ctx);

            screen.setTitle(item.name);
            screen.setKey(id);
            screen.setSummary(summary);
            screen.setPersistent(false);
            screen.setOnPreferenceClickListener(mClickListener);

            preferenceScreen.addPreference(screen);
        }

        preferenceScreen.addPreference(
                buttonPreference(ctx, KEY_ADD,
                        isWebLayer() ? R.string.pref_add_weblayer_title : R.string.pref_add_layer_title, mClickListener)
        );

        PreferenceScreen deleteMultiple = getPreferenceManager().createPreferenceScreen(ctx);
        // The delete screen opens the web or image delete fragment depending on isWebLayer.
        deleteMultiple.setFragment(isWebLayer() ?
                PreferenceFragmentWebLayerDeleteMultiple.class.getName() :
                PreferenceFragmentImageLayerDeleteMultiple.class.getName()
        );
        deleteMultiple.setTitle(getString(R.string.delete_multiple));
        deleteMultiple.setPersistent(false);
        // With zero layers the delete entry is shown but cannot be clicked.
        deleteMultiple.setEnabled(items.size() > 0);

        preferenceScreen.addPreference(deleteMultiple);
    }

    protected List<ImageLayerConfig> getList() {
        Box<ImageLayerConfig> box = ObjectBox.get().boxFor(ImageLayerConfig.class);
        return box.query().order(ImageLayerConfig_.zIndex).build().find();
    }

    /**
     * Returns false here, so this screen uses the image-layer titles, editor mode and delete
     * fragment.
     */
    protected boolean isWebLayer() {
        return false;
    }

    @Override
    protected int getTitleRes() {
        return R.string.pref_activity_header_layer_manager;
    }
}
