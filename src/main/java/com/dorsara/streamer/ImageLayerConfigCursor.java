/*
 * Writes ImageLayerConfig entities into an ObjectBox store through the native cursor it wraps.
 * Property ids are copied once from ImageLayerConfig_ into static fields. put then hands every
 * field of an entity to the native side in a fixed sequence of three collect calls: the first
 * opened with PUT_FLAG_FIRST, one in the middle, and the last closed with PUT_FLAG_COMPLETE, which
 * yields the stored id. The nested Factory is the instance ImageLayerConfig_ hands out so the
 * store can build this cursor for a transaction.
 */
package com.dorsara.streamer;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

/**
 * Cursor class for {@link ImageLayerConfig}. Used internally by ObjectBox; no need to touch.
 */
@SuppressWarnings("unused")
public final class ImageLayerConfigCursor extends Cursor<ImageLayerConfig> {
    /**
     * Shared instance from ImageLayerConfig_; getId reads the entity's id through it.
     */
    private static final ImageLayerConfig_.ImageLayerConfigIdGetter ID_GETTER = ImageLayerConfig_.__ID_GETTER;

    /**
     * Property ids, not ordinals: each is the id of the matching ImageLayerConfig_ property, so
     * type resolves to 13 although its ordinal is 2. These ids label the values passed in the
     * collect slots in put.
     */
    private final static int __ID_name = ImageLayerConfig_.name.id;
    private final static int __ID_type = ImageLayerConfig_.type.id;
    private final static int __ID_url = ImageLayerConfig_.url.id;
    private final static int __ID_cacheUrl = ImageLayerConfig_.cacheUrl.id;
    private final static int __ID_active = ImageLayerConfig_.active.id;
    private final static int __ID_zIndex = ImageLayerConfig_.zIndex.id;
    private final static int __ID_displaySize = ImageLayerConfig_.displaySize.id;
    private final static int __ID_displayPosX = ImageLayerConfig_.displayPosX.id;
    private final static int __ID_displayPosY = ImageLayerConfig_.displayPosY.id;
    private final static int __ID_httpEtag = ImageLayerConfig_.httpEtag.id;
    private final static int __ID_httpLastModified = ImageLayerConfig_.httpLastModified.id;
    private final static int __ID_updateInterval = ImageLayerConfig_.updateInterval.id;

    public ImageLayerConfigCursor(Transaction tx, long cursor, BoxStore boxStore) {
        // Passes the ImageLayerConfig_ singleton so the base cursor has this entity's metadata.
        super(tx, cursor, ImageLayerConfig_.__INSTANCE, boxStore);
    }

    @Override
    public long getId(ImageLayerConfig entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * Writes the given entity to the DB in several collect calls and
     * stores the ID returned by the last call in the entity.
     */
    @Override
    public final long put(ImageLayerConfig entity) {
        String name = entity.name;
        // A property id of 0 marks a slot as unused, so a null string is left out of the put
        // instead of being written. For example, with name "a" and url null, name goes out under
        // its id and the url slot carries 0.
        int __id1 = name != null ? __ID_name : 0;
        String url = entity.url;
        int __id3 = url != null ? __ID_url : 0;
        String cacheUrl = entity.cacheUrl;
        int __id10 = cacheUrl != null ? __ID_cacheUrl : 0;
        String httpEtag = entity.httpEtag;
        int __id11 = httpEtag != null ? __ID_httpEtag : 0;

        // The opening call must carry PUT_FLAG_FIRST with id 0, and it takes the four strings that
        // fit its slots.
        collect400000(cursor,
                      0, PUT_FLAG_FIRST,
                      __id1, name,
                      __id3, url,
                      __id10, cacheUrl,
                      __id11, httpEtag);

        String httpLastModified = entity.httpLastModified;
        int __id12b = httpLastModified != null ? __ID_httpLastModified : 0;

        // Middle call with flags and id 0: it holds the fifth string and the other numeric fields,
        // with active stored as 1 or 0. Each collect variant has a fixed number of slots per value
        // type, so 0, 0 and 0, null pairs fill the slots this entity does not use.
        collect313311(cursor,
                      0, 0,
                      __id12b, httpLastModified,
                      0, null,
                      0, null,
                      0, null,
                      __ID_type, entity.type,
                      __ID_zIndex, entity.zIndex,
                      __ID_updateInterval, entity.updateInterval,
                      __ID_active, entity.active ? 1 : 0,
                      0, 0,
                      0, 0,
                      __ID_displaySize, entity.displaySize,
                      0, 0);

        // The final call passes entity.id with PUT_FLAG_COMPLETE and returns the stored id. When
        // entity.id is 0 the store assigns a new one.
        long __assignedId = collect002033(cursor,
                                          entity.id, PUT_FLAG_COMPLETE,
                                          0, 0,
                                          0, 0,
                                          __ID_displayPosX, entity.displayPosX,
                                          __ID_displayPosY, entity.displayPosY,
                                          0, 0,
                                          0, 0,
                                          0, 0,
                                          0, 0);
        // Writing the id back ties the object to its stored record, so a later put of the same
        // object passes this id rather than 0.
        entity.id = __assignedId;
        return __assignedId;
    }

    /**
     * Wraps a native cursor handle for the given transaction in a new ImageLayerConfigCursor;
     * ImageLayerConfig_.__CURSOR_FACTORY holds the instance.
     */
    static final class Factory implements CursorFactory<ImageLayerConfig> {
        @Override
        public Cursor<ImageLayerConfig> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new ImageLayerConfigCursor(tx, cursor, boxStore);
        }
    }
}
