/*
 * Describes the WebLayerConfig entity to ObjectBox: its table name, its entity id, one Property
 * per stored field, the id property, an id getter and a cursor factory. The store reaches these
 * through the EntityInfo methods at the bottom of the file, which return the static constants
 * unchanged, so every caller shares the same instances. WebLayerConfigCursor depends on this class
 * in two ways: it caches each Property's id for its put calls, and it uses __ID_GETTER to read
 * ids. Because the Property fields pass __INSTANCE to their constructors, their declarations must
 * stay below __INSTANCE; Java runs static initializers in textual order, so moving them above it
 * would hand them null.
 */
package com.dorsara.streamer;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Entity info for the Web overlay configuration.
 */
public final class WebLayerConfig_ implements EntityInfo<WebLayerConfig> {
    /**
     * DB name of the table in the database.
     */
    public static final String __DB_NAME = "WebLayerConfig";

    /**
     * Unique ID across all entities, managed by ObjectBox.
     */
    public static final int __ENTITY_ID = 4;

    /**
     * Name of the entity.
     */
    public static final String __ENTITY_NAME = "WebLayerConfig";

    /**
     * Class of Java entity represented by this wrapper.
     */
    public static final Class<WebLayerConfig> __ENTITY_CLASS = WebLayerConfig.class;

    /**
     * Cursor factory.
     */
    public static final CursorFactory<WebLayerConfig> __CURSOR_FACTORY = new WebLayerConfigCursor.Factory();

    /**
     * ID getter instance.
     */
    static final WebLayerConfigIdGetter __ID_GETTER = new WebLayerConfigIdGetter();

    /**
     * Singleton instance describing the entity.
     */
    public static final WebLayerConfig_ __INSTANCE = new WebLayerConfig_();

    /**
     * The arguments are the entity, the ordinal, the property id that WebLayerConfigCursor reads
     * as .id, the Java type and the name. For example, type has ordinal 2 but id 15. Only id
     * passes true and a database name, which marks it as the primary key. Ordinals run from 0 to
     * 17, and __ALL_PROPERTIES lists the properties in that same order.
     */
    public static final Property<WebLayerConfig> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");
    public static final Property<WebLayerConfig> name = new Property<>(__INSTANCE, 1, 2, String.class, "name");
    public static final Property<WebLayerConfig> type = new Property<>(__INSTANCE, 2, 15, int.class, "type");
    public static final Property<WebLayerConfig> url = new Property<>(__INSTANCE, 3, 3, String.class, "url");
    public static final Property<WebLayerConfig> cacheUrl = new Property<>(__INSTANCE, 4, 10, String.class, "cacheUrl");
    public static final Property<WebLayerConfig> active = new Property<>(__INSTANCE, 5, 4, boolean.class, "active");
    public static final Property<WebLayerConfig> zIndex = new Property<>(__INSTANCE, 6, 11, int.class, "zIndex");
    public static final Property<WebLayerConfig> displaySize = new Property<>(__INSTANCE, 7, 7, float.class, "displaySize");
    public static final Property<WebLayerConfig> displayPosX = new Property<>(__INSTANCE, 8, 8, float.class, "displayPosX");
    public static final Property<WebLayerConfig> displayPosY = new Property<>(__INSTANCE, 9, 9, float.class, "displayPosY");
    public static final Property<WebLayerConfig> httpEtag = new Property<>(__INSTANCE, 10, 12, String.class, "httpEtag");
    public static final Property<WebLayerConfig> httpLastModified = new Property<>(__INSTANCE, 11, 13, String.class, "httpLastModified");
    public static final Property<WebLayerConfig> updateInterval = new Property<>(__INSTANCE, 12, 14, int.class, "updateInterval");
    public static final Property<WebLayerConfig> width = new Property<>(__INSTANCE, 13, 5, int.class, "width");
    public static final Property<WebLayerConfig> height = new Property<>(__INSTANCE, 14, 6, int.class, "height");
    public static final Property<WebLayerConfig> customCss = new Property<>(__INSTANCE, 15, 16, String.class, "customCss");
    public static final Property<WebLayerConfig> scaleInPercent = new Property<>(__INSTANCE, 16, 18, int.class, "scaleInPercent");
    public static final Property<WebLayerConfig> drawOn = new Property<>(__INSTANCE, 17, 19, int.class, "drawOn");

    /**
     * All database columns of this entity.
     */
    @SuppressWarnings("unchecked")
    public static final Property<WebLayerConfig>[] __ALL_PROPERTIES = new Property[]{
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
            updateInterval,
            width,
            height,
            customCss,
            scaleInPercent,
            drawOn
    };

    /**
     * ID property by which a row in the table is identified (primary key).
     */
    public static final Property<WebLayerConfig> __ID_PROPERTY = id;

    /**
     * These EntityInfo methods each return one of the static constants above. No instance state is
     * involved, so any instance answers the same as __INSTANCE.
     */
    @Override
    public Class<WebLayerConfig> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public Property<WebLayerConfig>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<WebLayerConfig> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<WebLayerConfig> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<WebLayerConfig> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    /**
     * Reads the public id field directly. WebLayerConfigCursor.getId and the store both use this
     * one instance through __ID_GETTER.
     */
    static final class WebLayerConfigIdGetter implements IdGetter<WebLayerConfig> {
        @Override
        public long getId(WebLayerConfig object) {
            return object.id;
        }
    }
}
