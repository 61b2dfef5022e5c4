/*
 * Describes the ImageLayerConfig entity to ObjectBox: its names, its entity id, its thirteen
 * properties, which property is the id, how to read an object's id and which factory builds its
 * cursor. The static Property fields double as handles for queries, and ImageLayerConfigCursor
 * reads their ids to label the values it writes. Every interface getter just returns one of these
 * statics, so the metadata is fixed once the class has loaded.
 */
package com.dorsara.streamer;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Properties for entity "ImageLayerConfig". Can be used for QueryBuilder and for referencing DB names.
 */
public final class ImageLayerConfig_ implements EntityInfo<ImageLayerConfig> {

    public final static Class<ImageLayerConfig> __ENTITY_CLASS = ImageLayerConfig.class;

    public final static String __DB_NAME = "ImageLayerConfig";

    /**
     * Returned by getEntityId to identify this entity type within the store.
     */
    public final static int __ENTITY_ID = 3;

    public final static String __ENTITY_NAME = "ImageLayerConfig";

    static final ImageLayerConfig_.ImageLayerConfigIdGetter __ID_GETTER = new ImageLayerConfig_.ImageLayerConfigIdGetter();

    public final static CursorFactory<ImageLayerConfig> __CURSOR_FACTORY = new ImageLayerConfigCursor.Factory();

    /**
     * Declared before the Property fields on purpose. Static fields initialize top to bottom, so
     * each Property constructor already receives this instance; moving it lower would pass them
     * null.
     */
    public final static ImageLayerConfig_ __INSTANCE = new ImageLayerConfig_();

    /**
     * Arguments are entity info, ordinal, property id, type and name. Here id is additionally
     * flagged as the id property, with the database name "id". Ordinal and id differ for several
     * entries: type has ordinal 2 but id 13, and cacheUrl has ordinal 4 but id 9.
     */
    public final static Property<ImageLayerConfig> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

    public final static Property<ImageLayerConfig> name = new Property<>(__INSTANCE, 1, 2, String.class, "name");

    public final static Property<ImageLayerConfig> type = new Property<>(__INSTANCE, 2, 13, int.class, "type");

    public final static Property<ImageLayerConfig> url = new Property<>(__INSTANCE, 3, 3, String.class, "url");

    public final static Property<ImageLayerConfig> cacheUrl = new Property<>(__INSTANCE, 4, 9, String.class, "cacheUrl");

    public final static Property<ImageLayerConfig> active = new Property<>(__INSTANCE, 5, 4, boolean.class, "active");

    public final static Property<ImageLayerConfig> zIndex = new Property<>(__INSTANCE, 6, 5, int.class, "zIndex");

    public final static Property<ImageLayerConfig> displaySize = new Property<>(__INSTANCE, 7, 6, float.class, "displaySize");

    public final static Property<ImageLayerConfig> displayPosX = new Property<>(__INSTANCE, 8, 7, float.class, "displayPosX");

    public final static Property<ImageLayerConfig> displayPosY = new Property<>(__INSTANCE, 9, 8, float.class, "displayPosY");

    public final static Property<ImageLayerConfig> httpEtag = new Property<>(__INSTANCE, 10, 10, String.class, "httpEtag");

    public final static Property<ImageLayerConfig> httpLastModified = new Property<>(__INSTANCE, 11, 11, String.class, "httpLastModified");

    public final static Property<ImageLayerConfig> updateInterval = new Property<>(__INSTANCE, 12, 12, int.class, "updateInterval");

    /**
     * Listed in ordinal order 0 to 12, which is the order getAllProperties reports.
     */
    @SuppressWarnings("unchecked")
    public final static Property<ImageLayerConfig>[] __ALL_PROPERTIES = new Property[]{
            id,
            name,
            type,
            url,
            cacheUrl,
            active,
            zIndex,
            displaySize,
            displayPosX,
            displayPosY,
            httpEtag,
            httpLastModified,
            updateInterval
    };

    public final static Property<ImageLayerConfig> __ID_PROPERTY = id;

    @Override
    public Property<ImageLayerConfig> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public Property<ImageLayerConfig>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public IdGetter<ImageLayerConfig> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<ImageLayerConfig> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public Class<ImageLayerConfig> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    /**
     * Reads the public id field directly. ImageLayerConfigCursor.getId delegates to the shared
     * __ID_GETTER instance of this class.
     */
    static final class ImageLayerConfigIdGetter implements IdGetter<ImageLayerConfig> {
        @Override
        public long getId(ImageLayerConfig config) {
            return config.id;
        }
    }

}
