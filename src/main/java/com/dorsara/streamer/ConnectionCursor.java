/*
 * Writes Connection objects into the ObjectBox native store. Property ids are cached from
 * Connection_ when the class loads. put then passes the entity's fields in four collect calls
 * inside one cursor: the first is flagged PUT_FLAG_FIRST and the last PUT_FLAG_COMPLETE, which
 * carries the entity id and yields the stored id.
 */
package com.dorsara.streamer;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

public final class ConnectionCursor extends Cursor<Connection> {

    /**
     * Referenced by Connection_.__CURSOR_FACTORY, through which the store creates a cursor for
     * each transaction.
     */
    static final class Factory implements CursorFactory<Connection> {
        @Override
        public Cursor<Connection> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new ConnectionCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }

    private static final Connection_.ConnectionIdGetter ID_GETTER = Connection_.__ID_GETTER;

    /**
     * Property ids looked up once from Connection_, so put uses the same ids as the entity
     * metadata.
     */
    private static final int __ID_name = Connection_.name.id;
    private static final int __ID_url = Connection_.url.id;
    private static final int __ID_username = Connection_.username.id;
    private static final int __ID_password = Connection_.password.id;
    private static final int __ID_passphrase = Connection_.passphrase.id;
    private static final int __ID_streamid = Connection_.streamid.id;
    private static final int __ID_discovery = Connection_.discovery.id;
    private static final int __ID_json = Connection_.json.id;
    private static final int __ID_metadata = Connection_.metadata.id;
    private static final int __ID_mode = Connection_.mode.id;
    private static final int __ID_auth = Connection_.auth.id;
    private static final int __ID_pbkeylen = Connection_.pbkeylen.id;
    private static final int __ID_latency = Connection_.latency.id;
    private static final int __ID_maxbw = Connection_.maxbw.id;
    private static final int __ID_srtMode = Connection_.srtMode.id;
    private static final int __ID_retransmitalgo = Connection_.retransmitalgo.id;
    private static final int __ID_ristProfile = Connection_.ristProfile.id;
    private static final int __ID_active = Connection_.active.id;
    private static final int __ID_preview = Connection_.preview.id;

    public ConnectionCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, Connection_.__INSTANCE, boxStore);
    }

    @Override
    public long getId(Connection entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * Fills in and returns entity.id; a new entity with id 0 gets the id assigned by the store, an
     * existing id overwrites that object.
     */
    @Override
    public final long put(Connection entity) {
        String name = entity.name;
        // A null string is passed with property id 0 so the store skips it and no value is written
        // for that field.
        int __id1 = name != null ? __ID_name : 0;
        String url = entity.url;
        int __id2 = url != null ? __ID_url : 0;
        String username = entity.username;
        int __id5 = username != null ? __ID_username : 0;
        String password = entity.password;
        int __id6 = password != null ? __ID_password : 0;
        // Only the first call carries PUT_FLAG_FIRST, which opens the write; the calls between
        // pass flag 0 and add more properties.
        collect400000(cursor, 0, PUT_FLAG_FIRST,
                __id1, name, __id2, url, __id5, username, __id6, password);

        String passphrase = entity.passphrase;
        int __id9 = passphrase != null ? __ID_passphrase : 0;
        String streamid = entity.streamid;
        int __id13 = streamid != null ? __ID_streamid : 0;
        String discovery = entity.discovery;
        int __id17 = discovery != null ? __ID_discovery : 0;
        String json = entity.json;
        int __id18 = json != null ? __ID_json : 0;
        collect400000(cursor, 0, 0,
                __id9, passphrase, __id13, streamid, __id17, discovery, __id18, json);

        String metadata = entity.metadata;
        int __id19 = metadata != null ? __ID_metadata : 0;
        // Unused string and number slots are filled with id 0 and null or 0 so they are skipped.
        collect313311(cursor, 0, 0,
                __id19, metadata, 0, null, 0, null, 0, null,
                __ID_mode, entity.mode,
                __ID_auth, entity.auth,
                __ID_pbkeylen, entity.pbkeylen,
                __ID_latency, entity.latency,
                __ID_maxbw, entity.maxbw,
                __ID_srtMode, entity.srtMode,
                0, 0, 0, 0);

        // Only this last call passes the entity id and PUT_FLAG_COMPLETE, finishing the write and
        // returning the stored id.
        long __insertedId =
        collect004000(cursor, entity.id, PUT_FLAG_COMPLETE,
                __ID_retransmitalgo, entity.retransmitalgo,
                __ID_ristProfile, entity.ristProfile,
                __ID_active, entity.active ? 1 : 0,
                __ID_preview, entity.preview ? 1 : 0);

        // Writing the id back lets a second put of the same object update it instead of inserting
        // again.
        entity.id = __insertedId;
        return __insertedId;
    }
}
