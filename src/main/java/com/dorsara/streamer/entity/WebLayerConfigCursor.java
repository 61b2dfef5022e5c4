/*
 * Writes WebLayerConfig records, including the fields inherited from ImageLayerConfig, into an
 * ObjectBox store. put spreads the values over four chained native collect calls. The first call
 * starts the put with four strings. Two middle calls with flag 0 each carry further strings, longs
 * and ints plus one float. The last call completes the put with the id and the zoom float. The
 * split follows the slot counts: each collect313311 call has a single float slot, and opacity,
 * volume and zoom each need one. No strings are converted before storage.
 */
package com.dorsara.streamer.entity;

import entityinfo.WebLayerConfigInfo;

import idgetter.EntityIdGetter;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

public final class WebLayerConfigCursor extends Cursor<WebLayerConfig> {
    public static final EntityIdGetter PROPERTIES = WebLayerConfigInfo.ENTITY_INFO;

    /**
     * Property ids for each stored value, assigned in the static block below. They do not rise in
     * field order (NAME is 25, for example), so each value must be paired with its own constant.
     */
    public static final int NAME;
    public static final int TITLE;
    public static final int OFFSET_X;
    public static final int SUBTITLE;
    public static final int DESCRIPTION;
    public static final int ENABLED;
    public static final int OFFSET_Y;
    public static final int OPACITY;
    public static final int VOLUME;
    public static final int ZOOM;
    public static final int SOURCE;
    public static final int TARGET;
    public static final int OFFSET_Z;
    public static final int WIDTH;
    public static final int HEIGHT;
    public static final int CUSTOM_CSS;
    public static final int SCALE_IN_PERCENT;
    public static final int DRAW_ON;
    public static final int PLAY_MEDIA;
    public static final int RELATIVE_SIZE;

    static {
        NAME = 25;
        TITLE = 2;
        OFFSET_X = 15;
        SUBTITLE = 3;
        DESCRIPTION = 10;
        ENABLED = 4;
        OFFSET_Y = 11;
        OPACITY = 7;
        VOLUME = 8;
        ZOOM = 9;
        SOURCE = 12;
        TARGET = 13;
        OFFSET_Z = 14;
        WIDTH = 5;
        HEIGHT = 6;
        CUSTOM_CSS = 16;
        SCALE_IN_PERCENT = 18;
        DRAW_ON = 19;
        PLAY_MEDIA = 23;
        RELATIVE_SIZE = 24;
    }

    /**
     * The store builds this for a transaction. The cursor handle is passed to every collect call
     * in put.
     */
    public WebLayerConfigCursor(Transaction transaction, long cursor, BoxStore store) {
        super(transaction, cursor, WebLayerConfigInfo.ENTITY_CLASS, store);
    }

    @Override
    public final long getId(WebLayerConfig entity) {
        return entity.getId();
    }

    // Writes the entity in chunks: flag 1 starts the put, flag 2 completes it.
    @Override
    public final long put(WebLayerConfig entity) {
        String name = entity.getName();
        int nameProp;
        // A null string gets property id 0 and is left out of the write.
        if (name != null) {
            nameProp = WebLayerConfigCursor.NAME;
        } else {
            nameProp = 0;
        }

        String title = entity.getTitle();
        int titleProp;
        if (title != null) {
            titleProp = WebLayerConfigCursor.TITLE;
        } else {
            titleProp = 0;
        }

        String subtitle = entity.getSubtitle();
        int subtitleProp;
        if (subtitle != null) {
            subtitleProp = WebLayerConfigCursor.SUBTITLE;
        } else {
            subtitleProp = 0;
        }

        String description = entity.getDescription();
        int descriptionProp;
        if (description != null) {
            descriptionProp = WebLayerConfigCursor.DESCRIPTION;
        } else {
            descriptionProp = 0;
        }

        // The first chunk passes id 0. Only the completing call uses the entity's id.
        collect400000(cursor, 0L, 1, nameProp, name, titleProp, title, subtitleProp, subtitle, descriptionProp,
                description);
        String source = entity.getSource();
        int sourceProp;
        if (source != null) {
            sourceProp = WebLayerConfigCursor.SOURCE;
        } else {
            sourceProp = 0;
        }

        String target = entity.getTarget();
        int targetProp;
        if (target != null) {
            targetProp = WebLayerConfigCursor.TARGET;
        } else {
            targetProp = 0;
        }

        String customCss = entity.getCustomCss();
        int customCssProp;
        if (customCss != null) {
            customCssProp = WebLayerConfigCursor.CUSTOM_CSS;
        } else {
            customCssProp = 0;
        }

        // The inherited offsets are placed in the three long slots of the next call.
        long offsetX = entity.getOffsetX();
        long offsetY = entity.getOffsetY();
        long offsetZ = entity.getOffsetZ();
        int width = entity.getWidth();
        int height = entity.getHeight();
        int scaleInPercent = entity.getScaleInPercent();
        float opacity = entity.getOpacity();
        // Middle chunk with flag 0, meaning neither first nor complete. It carries three strings,
        // three longs, three ints and the opacity float, and its return value is ignored.
        collect313311(
                cursor, 0L, 0, sourceProp, source, targetProp, target, customCssProp, customCss, 0,
                null, OFFSET_X, offsetX, OFFSET_Y, offsetY, OFFSET_Z, offsetZ, WIDTH, width, HEIGHT,
                height, SCALE_IN_PERCENT, scaleInPercent, OPACITY
                , opacity, 0, 0.0);
        // drawOn is widened to long. enabled and playMedia are also sent as longs (1 or 0), while
        // relativeSize goes into an int slot.
        long drawOn = entity.getDrawOn();
        long enabled;
        if (entity.getEnabled()) {
            enabled = 1L;
        } else {
            enabled = 0L;
        }

        long playMedia;
        if (entity.getPlayMedia()) {
            playMedia = 1L;
        } else {
            playMedia = 0L;
        }

        int relativeSize;
        if (entity.getRelativeSize()) {
            relativeSize = 1;
        } else {
            relativeSize = 0;
        }

        float volume = entity.getVolume();
        // Third chunk, again with flag 0. It carries three longs, one int and the volume float,
        // and every string slot is empty.
        collect313311(
                cursor, 0L, 0, 0, null, 0, null, 0, null, 0,
                null, DRAW_ON, drawOn, ENABLED, enabled, PLAY_MEDIA, playMedia, RELATIVE_SIZE, relativeSize, 0,
                0, 0, 0, VOLUME
                , volume, 0, 0.0);
        // The id is read only now. An id of 0 asks the store to assign a new one.
        long id = entity.getId();
        float zoom = entity.getZoom();
        // The completing chunk carries only the zoom float. Its result is the stored id, which is
        // written back so that a later put updates this record.
        long newId = collect313311(
                cursor, id, 2, 0, null, 0, null, 0, null, 0,
                null, 0, 0L, 0, 0L, 0, 0L, 0, 0, 0,
                0, 0, 0, ZOOM, zoom, 0, 0.0
        );
        entity.setId(newId);
        return newId;
    }
}
