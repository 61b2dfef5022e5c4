/*
 * Writes a Connection into the ObjectBox store as one put spread over four collect calls on the
 * native cursor. The first call opens the put with flag 1, two middle calls add values with flag
 * 0, and the last passes the entity id with flag 2, closes the put and returns the stored id.
 * Every value is tagged with one of the property id constants, and a tag of 0 leaves that slot
 * unused.
 */
package com.dorsara.streamer.entity;

import entityid.EntityIdGetter;

import meta.ConnectionInfo;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

@SuppressWarnings("unchecked")
public final class ConnectionCursor extends Cursor<Connection> {
    public static final EntityIdGetter ID_GETTER = ConnectionInfo.idGetter;
    // Property ids of the Connection entity
    public static final int id_nameProperty = 2;
    public static final int id_urlProperty = 3;
    public static final int id_createdAtProperty = 4;
    public static final int id_audioMuteProperty = 5;
    public static final int id_passwordProperty = 6;
    public static final int id_loginProperty = 7;
    public static final int id_updatedAtProperty = 8;
    public static final int id_secureTokenProperty = 9;
    public static final int id_lastUsedAtProperty = 10;
    public static final int id_streamModeProperty = 11;
    public static final int id_streamIdProperty = 12;
    public static final int id_videoOrientationProperty = 13;
    public static final int id_videoSizeProperty = 14;
    /**
     * These ids are neither contiguous nor in field order; put tags every value with them, so
     * renumbering one moves its value into another stored property.
     */
    public static final int id_videoFrameRateProperty = 16;
    public static final int id_bandwidthKbpsProperty = 21;
    public static final int id_audioIdProperty = 15;
    public static final int id_contactInfoProperty = 17;
    public static final int id_connectionIdProperty = 19;
    public static final int id_reconnectProperty = 20;

    public ConnectionCursor(Transaction tx, long rawCursor, BoxStore boxStore) {
        super(tx, rawCursor, ConnectionInfo.entityInfo, boxStore);
    }

    @Override
    public final long getId(Connection entity) {
        return entity.getId();
    }

    @Override
    public final long put(Connection entity) {
        String name = entity.getName();
        // A null string gets id 0, so its slot is skipped rather than written.
        int nameId = name != null ? id_nameProperty : 0;
        String url = entity.getUrl();
        int urlId = url != null ? id_urlProperty : 0;
        String password = entity.getPassword();
        int passwordId = password != null ? id_passwordProperty : 0;
        String login = entity.getLogin();
        int loginId = login != null ? id_loginProperty : 0;
        // Opening call: flag 1 starts the put, and the key stays 0 because the id is only passed
        // in the closing call.
        collect400000(this.cursor, 0L, 1, nameId, name, urlId, url, passwordId, password, loginId, login);
        String secureToken = entity.getSecureToken();
        int secureTokenId = secureToken != null ? id_secureTokenProperty : 0;
        String videoOrientation = entity.getVideoOrientation();
        int videoOrientationId = videoOrientation != null ? id_videoOrientationProperty : 0;
        String contactInfo = entity.getContactInfo();
        int contactInfoId = contactInfo != null ? id_contactInfoProperty : 0;
        String connectionId = entity.getConnectionId();
        collect400000(this.cursor, 0L, 0, secureTokenId, secureToken, videoOrientationId, videoOrientation, contactInfoId, contactInfo, connectionId != null ? id_connectionIdProperty : 0, connectionId);
        // Middle call with no strings: the three timestamps fill the long slots, stream mode,
        // stream id and video size fill the int slots, and the float and double slots are unused.
        collect313311(this.cursor, 0L, 0, 0, null, 0, null, 0, null, 0, null, id_createdAtProperty, entity.getCreatedAt(), id_updatedAtProperty, entity.getUpdatedAt(), id_lastUsedAtProperty, entity.getLastUsedAt(), id_streamModeProperty, entity.getStreamMode(), id_streamIdProperty, entity.getStreamId(), id_videoSizeProperty, entity.getVideoSize(), 0, 0.0f, 0, 0.0d);
        int audioMute = entity.getAudioMute() ? 1 : 0;
        int reconnect = entity.getReconnect() ? 1 : 0;
        // Closing call: flag 2 and the entity's id finish the put. An id of 0 asks the store for a
        // new one, so a fresh entity comes back with a nonzero id, while one with id 5 is
        // overwritten and 5 is returned.
        long collect313311 = collect313311(this.cursor, entity.getId(), 2, 0, null, 0, null, 0, null, 0, null, id_videoFrameRateProperty, entity.getVideoFrameRate(), id_bandwidthKbpsProperty, entity.getBandwidthKbps(), id_audioIdProperty, entity.getAudioId(), id_audioMuteProperty, audioMute, id_reconnectProperty, reconnect, 0, 0, 0, 0.0f, 0, 0.0d);
        // Writing the id back makes a later put of the same object update it instead of inserting
        // a copy.
        entity.setId(collect313311);
        return collect313311;
    }
}
