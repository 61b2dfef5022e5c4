package com.dorsara.streamer.overlay;

/**
 * Kind of an image layer, stored as its ordinal in ImageLayerConfig.type and listed in the same
 * order by R.array.layer_type_values. IMAGE must stay first: new image layers never set the type.
 */
public enum ImageLayerType {
    /** A picture loaded from the layer's url (content, http or https). */
    IMAGE,
    /** Text or HTML typed in the editor, kept in the layer's cacheUrl. */
    TEXT
}
