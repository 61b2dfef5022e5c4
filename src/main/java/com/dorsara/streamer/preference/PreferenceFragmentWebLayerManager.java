/*
 * Points the image-layer manager at web layers: the list comes from WebLayerConfig rows in
 * ascending zIndex order, isWebLayer reports true, and the layer picked for editing is looked up
 * in the WebLayerConfig box.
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

public class PreferenceFragmentWebLayerManager extends PreferenceFragmentImageLayerManager {
    @Override
    protected void setEdited(String extra) {
        Box<WebLayerConfig> box = ObjectBox.get().boxFor(WebLayerConfig.class);
        DataHolder dataHolder = DataHolder.getInstance();
        // extra must be a decimal row id or parseLong throws; an id with no matching row stores
        // null under edited_layer in the DataHolder instance.
        dataHolder.put("edited_layer", box.get(Long.parseLong(extra)));
    }

    @Override
    protected List<ImageLayerConfig> getList() {
        Box<WebLayerConfig> box = ObjectBox.get().boxFor(WebLayerConfig.class);
        Query<WebLayerConfig> query = box.query().order(WebLayerConfig_.zIndex).build();
        return new ArrayList<>(query.find());
    }

    @Override
    protected boolean isWebLayer() {
        return true;
    }

    @Override
    protected int getTitleRes() {
        return R.string.pref_activity_header_weblayer_manager;
    }
}
