/*
 * Writes WebLayerConfig objects into an ObjectBox store through a native cursor handle. Property
 * ids are read once from WebLayerConfig_ into static ints, and put passes the entity's fields,
 * keyed by those ids, through three collect calls in a fixed order. getId reads the id through the
 * getter shared with WebLayerConfig_, and the nested Factory is how the store builds this cursor
 * for a transaction.
 */
package com.dorsara.streamer;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

/**
 * CRUD cursor for the Web overlay.
 */
public final class WebLayerConfigCursor extends Cursor<WebLayerConfig> {
    /**
     * Same getter instance that WebLayerConfig_ hands out, so both read the id from the public
     * field in one way.
     */
    private final static WebLayerConfig_.WebLayerConfigIdGetter ID_GETTER = WebLayerConfig_.__ID_GETTER;

    /**
     * Each constant is the id of a WebLayerConfig_ Property; the collect calls in put pair every
     * value with one of these ids.
     */
    private final static int __ID_name = WebLayerConfig_.name.id;
    private final static int __ID_type = WebLayerConfig_.type.id;
    private final static int __ID_url = WebLayerConfig_.url.id;
    private final static int __ID_cacheUrl = WebLayerConfig_.cacheUrl.id;
    private final static int __ID_active = WebLayerConfig_.active.id;
    private final static int __ID_zIndex = WebLayerConfig_.zIndex.id;
    private final static int __ID_displaySize = WebLayerConfig_.displaySize.id;
    private final static int __ID_displayPosX = WebLayerConfig_.displayPosX.id;
    private final static int __ID_displayPosY = WebLayerConfig_.displayPosY.id;
    private final static int __ID_httpEtag = WebLayerConfig_.httpEtag.id;
    private final static int __ID_httpLastModified = WebLayerConfig_.httpLastModified.id;
    private final static int __ID_updateInterval = WebLayerConfig_.updateInterval.id;
    private final static int __ID_width = WebLayerConfig_.width.id;
    private final static int __ID_height = WebLayerConfig_.height.id;
    private final static int __ID_customCss = WebLayerConfig_.customCss.id;
    private final static int __ID_scaleInPercent = WebLayerConfig_.scaleInPercent.id;
    private final static int __ID_drawOn = WebLayerConfig_.drawOn.id;

    public WebLayerConfigCursor(Transaction tx, long cursor, BoxStore boxStore) {
        // Passing WebLayerConfig_.__INSTANCE gives the base cursor the entity's metadata for this
        // native handle.
        super(tx, cursor, WebLayerConfig_.__INSTANCE, boxStore);
    }

    @Override
    public long getId(WebLayerConfig entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    public long put(WebLayerConfig entity) {
        String name = entity.name;
        // A null string is sent with id 0 instead of its property id, the same id that the unused
        // slots of the collect calls carry.
        int __id1 = name != null ? __ID_name : 0;
        String url = entity.url;
        int __id3 = url != null ? __ID_url : 0;
        String cacheUrl = entity.cacheUrl;
        int __id9 = cacheUrl != null ? __ID_cacheUrl : 0;
        String httpEtag = entity.httpEtag;
        int __id10 = httpEtag != null ? __ID_httpEtag : 0;

        // One put spans three collect calls in this order: PUT_FLAG_FIRST opens the record, 0
        // continues it and PUT_FLAG_COMPLETE completes it. Only the completing call gets entity.id
        // and returns the stored id.
        collect400000(cursor, 0, PUT_FLAG_FIRST, __id1, name, __id3, url, __id9, cacheUrl, __id10, httpEtag);

        String httpLastModified = entity.httpLastModified;
        int __id11 = httpLastModified != null ? __ID_httpLastModified : 0;
        String customCss = entity.customCss;
        int __id15 = customCss != null ? __ID_customCss : 0;

        // This continuing call (flag 0) holds the last two strings, six ints and the displaySize
        // float; the two null string slots and the trailing double slot are sent with id 0.
        collect313311(cursor, 0, 0, __id11, httpLastModified, __id15, customCss, 0, null, 0, null, __ID_type, entity.type,
                __ID_zIndex, entity.zIndex, __ID_updateInterval, entity.updateInterval, __ID_width, entity.width,
                __ID_height, entity.height, __ID_scaleInPercent, entity.scaleInPercent, __ID_displaySize, entity.displaySize,
                0, 0.0);

        // active goes in a long slot as 1 or 0. The id returned by the completing call is written
        // back into entity.id, so the object holds its stored id once put returns.
        entity.id = collect002033(cursor, entity.id, PUT_FLAG_COMPLETE, __ID_drawOn, entity.drawOn, __ID_active, entity.active ? 1L : 0L,
                __ID_displayPosX, entity.displayPosX, __ID_displayPosY, entity.displayPosY,
                0, 0.0F, 0, 0.0, 0, 0.0, 0, 0.0);

        return entity.id;
    }

    /**
     * Instantiated once as WebLayerConfig_.__CURSOR_FACTORY; each createCursor call wraps a new
     * native handle in a new cursor.
     */
    static final class Factory implements CursorFactory<WebLayerConfig> {
        @Override
        public Cursor<WebLayerConfig> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new WebLayerConfigCursor(tx, cursor, boxStore);
        }
    }
}
