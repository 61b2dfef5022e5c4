/*
 * Reuses the image-layer multi-delete screen for web layers: the list comes from WebLayerConfig
 * rows in ascending zIndex order, and the chosen ids are removed from the WebLayerConfig box.
 */
package com.dorsara.streamer.preference;

import com.dorsara.streamer.ImageLayerConfig;
import com.dorsara.streamer.ObjectBox;
import com.dorsara.streamer.R;
import com.dorsara.streamer.WebLayerConfig;
import com.dorsara.streamer.WebLayerConfig_;

import io.objectbox.Box;
import io.objectbox.query.Query;

import java.util.ArrayList;
import java.util.List;

public class PreferenceFragmentWebLayerDeleteMultiple extends PreferenceFragmentImageLayerDeleteMultiple {
    @Override
    protected List<ImageLayerConfig> get() {
        Box<WebLayerConfig> box = ObjectBox.get().boxFor(WebLayerConfig.class);
        Query<WebLayerConfig> query = box.query().order(WebLayerConfig_.zIndex).build();
        // Copying into a new ArrayList widens List<WebLayerConfig> to List<ImageLayerConfig>,
        // which compiles only because WebLayerConfig is assignable to ImageLayerConfig.
        return new ArrayList<>(query.find());
    }

    @Override
    void delete(List<Long> ids) {
        ObjectBox.get().boxFor(WebLayerConfig.class).removeByIds(ids);
    }

    @Override
    protected int getTitleRes() {
        return R.string.pref_activity_header_weblayer_manager;
    }
}
