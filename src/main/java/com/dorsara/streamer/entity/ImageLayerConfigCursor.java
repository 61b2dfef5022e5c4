/*
 * Writes an ImageLayerConfig into the ObjectBox store as one put made of three collect calls. A
 * flag 1 call opens the put with four strings, and a flag 0 call adds two more strings plus
 * numbers. A flag 2 call carrying the entity id closes the put and returns the stored id, which
 * put copies back into the entity. Null strings get property id 0, so their slot is skipped.
 */
package com.dorsara.streamer.entity;

import entityid.EntityIdGetter;

import meta.ImageLayerConfigInfo;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

@SuppressWarnings({"TypeParameterHidesVisibleType", "unchecked"})
public final class ImageLayerConfigCursor extends Cursor<ImageLayerConfig> {
    public static final EntityIdGetter ID_GETTER = ImageLayerConfigInfo.idGetter;
    // Property ids of the ImageLayerConfig entity
    public static final int id_nameProperty = 14;
    // Ids follow no field order (name is 14, fileName 2); put tags each value with them, so
    // renumbering one moves its value into another stored property.
    public static final int id_fileNameProperty = 2;
    public static final int id_orderProperty = 13;
    public static final int id_urlProperty = 3;
    public static final int id_passwordProperty = 9;
    public static final int id_enabledProperty = 4;
    public static final int id_timestampProperty = 5;
    public static final int id_scaleProperty = 6;
    public static final int id_leftProperty = 7;
    public static final int id_topProperty = 8;
    public static final int id_videoRotsProperty = 10;
    public static final int id_videoScaleProperty = 11;
    public static final int id_videoDimsProperty = 12;

    public ImageLayerConfigCursor(Transaction tx, long rawCursor, BoxStore boxStore) {
        super(tx, rawCursor, ImageLayerConfigInfo.entityInfo, boxStore);
    }

    @Override
    public final long getId(ImageLayerConfig entity) {
        return entity.getId();
    }

    @Override
    public final long put(ImageLayerConfig entity) {
        String name = entity.getName();
        int nameId = name != null ? id_nameProperty : 0;
        String fileName = entity.getFileName();
        int fileNameId = fileName != null ? id_fileNameProperty : 0;
        String url = entity.getUrl();
        int urlId = url != null ? id_urlProperty : 0;
        String password = entity.getPassword();
        collect400000(this.cursor, 0L, 1, nameId, name, fileNameId, fileName, urlId, url, password != null ? id_passwordProperty : 0, password);
        String videoRots = entity.getVideoRots();
        int videoRotsId = videoRots != null ? id_videoRotsProperty : 0;
        String videoScale = entity.getVideoScale();
        // The long slots take order, timestamp and videoDims, the first int slot takes enabled as
        // 1 or 0, and the float slot takes scale.
        collect313311(this.cursor, 0L, 0, videoRotsId, videoRots, videoScale != null ? id_videoScaleProperty : 0, videoScale, 0, null, 0, null, id_orderProperty, entity.getOrder(), id_timestampProperty, entity.getTimestamp(), id_videoDimsProperty, entity.getVideoDims(), id_enabledProperty, entity.getEnabled() ? 1 : 0, 0, 0, 0, 0, id_scaleProperty, entity.getScale(), 0, 0.0d);
        // left and top go in the float slots; with an entity id of 0 the store assigns a new id,
        // otherwise the existing object is overwritten.
        long collect002033 = collect002033(this.cursor, entity.getId(), 2, 0, 0L, 0, 0L, id_leftProperty, entity.getLeft(), id_topProperty, entity.getTop(), 0, 0.0f, 0, 0.0d, 0, 0.0d, 0, 0.0d);
        entity.setId(collect002033);
        return collect002033;
    }
}
