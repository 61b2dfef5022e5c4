/*
 * Writes IncomingConnection entities into an ObjectBox store through the native cursor it wraps.
 * The ids of its twenty properties are read once from IncomingConnection_ into static fields. put
 * passes an entity's nine strings and eleven non-string fields to the native side in four collect
 * calls, the first flagged PUT_FLAG_FIRST and the last PUT_FLAG_COMPLETE. It then writes the
 * resulting id back into the entity. The nested Factory lets the store create this cursor for a
 * transaction.
 */
package com.dorsara.streamer;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

/**
 * Cursor class for {@link IncomingConnection}. Used internally by ObjectBox; no need to touch.
 */
@SuppressWarnings("unused")
public final class IncomingConnectionCursor extends Cursor<IncomingConnection> {
    private static final IncomingConnection_.IncomingConnectionIdGetter ID_GETTER = IncomingConnection_.__ID_GETTER;

    /**
     * Property ids resolved from IncomingConnection_ when the class loads. Each labels one value
     * in the collect calls in put, where a 0 in the id position means the slot holds no property.
     */
    private final static int __ID_name = IncomingConnection_.name.id;
    private final static int __ID_url = IncomingConnection_.url.id;
    private final static int __ID_mode = IncomingConnection_.mode.id;
    private final static int __ID_active = IncomingConnection_.active.id;
    private final static int __ID_username = IncomingConnection_.username.id;
    private final static int __ID_password = IncomingConnection_.password.id;
    private final static int __ID_auth = IncomingConnection_.auth.id;
    private final static int __ID_passphrase = IncomingConnection_.passphrase.id;
    private final static int __ID_pbkeylen = IncomingConnection_.pbkeylen.id;
    private final static int __ID_latency = IncomingConnection_.latency.id;
    private final static int __ID_maxbw = IncomingConnection_.maxbw.id;
    private final static int __ID_streamid = IncomingConnection_.streamid.id;
    private final static int __ID_srtMode = IncomingConnection_.srtMode.id;
    private final static int __ID_retransmitalgo = IncomingConnection_.retransmitalgo.id;
    private final static int __ID_ristProfile = IncomingConnection_.ristProfile.id;
    private final static int __ID_discovery = IncomingConnection_.discovery.id;
    private final static int __ID_json = IncomingConnection_.json.id;
    private final static int __ID_metadata = IncomingConnection_.metadata.id;
    private final static int __ID_preview = IncomingConnection_.preview.id;
    /**
     * buffering is the one field IncomingConnection declares itself; the rest come from
     * Connection.
     */
    private final static int __ID_buffering = IncomingConnection_.buffering.id;

    public IncomingConnectionCursor(Transaction tx, long cursor, BoxStore boxStore) {
        // Binds this cursor to the IncomingConnection_ metadata singleton.
        super(tx, cursor, IncomingConnection_.__INSTANCE, boxStore);
    }

    @Override
    public long getId(IncomingConnection entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    public final long put(IncomingConnection entity) {
        // Each string gets its property id only when it is non-null. A 0 id makes the slot unused,
        // so a null password, for example, is left out of this put rather than written.
        String name = entity.name;
        int __id1 = name != null ? __ID_name : 0;
        String url = entity.url;
        int __id2 = url != null ? __ID_url : 0;
        String username = entity.username;
        int __id5 = username != null ? __ID_username : 0;
        String password = entity.password;
        int __id13 = password != null ? __ID_password : 0;
        String passphrase = entity.passphrase;
        int __id7 = passphrase != null ? __ID_passphrase : 0;
        String streamid = entity.streamid;
        int __id12 = streamid != null ? __ID_streamid : 0;
        String discovery = entity.discovery;
        int __id17 = discovery != null ? __ID_discovery : 0;
        String json = entity.json;
        int __id18 = json != null ? __ID_json : 0;

        String metadata = entity.metadata;
        int __id19 = metadata != null ? __ID_metadata : 0;

        // The opening call, with PUT_FLAG_FIRST and id 0, starts the put with four strings. The
        // four collect calls must run in this order on the same cursor, ending with the
        // PUT_FLAG_COMPLETE call.
        collect400000(cursor,
                      0, PUT_FLAG_FIRST,
                      __id1, name,
                      __id2, url,
                      __id5, username,
                      __id13, password);

        // The second call, with flags and id 0, carries the next four strings. collect400000 has
        // four string slots, so nine strings need this call and part of the next.
        collect400000(cursor,
                      0, 0,
                      __id7, passphrase,
                      __id12, streamid,
                      __id17, discovery,
                      __id18, json);

        // The third call takes the last string, metadata, plus six numeric fields. The 0, null and
        // 0, 0 pairs fill slots this call does not use.
        collect313311(cursor,
                      0, 0,
                      __id19, metadata,
                      0, null,
                      0, null,
                      0, null,
                      __ID_mode, entity.mode,
                      __ID_auth, entity.auth,
                      __ID_pbkeylen, entity.pbkeylen,
                      __ID_latency, entity.latency,
                      __ID_maxbw, entity.maxbw,
                      __ID_srtMode, entity.srtMode,
                      0, 0,
                      0, 0);

        // The final call passes entity.id with PUT_FLAG_COMPLETE and returns the id the store kept,
        // a new one when entity.id is 0. The booleans active and preview are stored as 1 or 0.
        long __assignedId = collect313311(cursor,
                                          entity.id, PUT_FLAG_COMPLETE,
                                          0, null,
                                          0, null,
                                          0, null,
                                          0, null,
                                          __ID_retransmitalgo, entity.retransmitalgo,
                                          __ID_ristProfile, entity.ristProfile,
                                          __ID_buffering, entity.buffering,
                                          __ID_active, entity.active ? 1 : 0,
                                          __ID_preview, entity.preview ? 1 : 0,
                                          0, 0,
                                          0, 0,
                                          0, 0);
        // Storing the returned id on the entity ties it to the stored record, so a later put of
        // the same object passes this id instead of 0.
        entity.id = __assignedId;
        return __assignedId;
    }

    /**
     * Lets the store construct an IncomingConnectionCursor for a given transaction and native
     * cursor handle.
     */
    static final class Factory implements CursorFactory<IncomingConnection> {
        @Override
        public Cursor<IncomingConnection> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new IncomingConnectionCursor(tx, cursor, boxStore);
        }
    }
}
