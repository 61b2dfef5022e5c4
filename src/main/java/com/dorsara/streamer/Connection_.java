/*
 * Describes the Connection entity to ObjectBox: its name, entity id, class, cursor factory, id
 * getter and one Property per field. Each Property gets an ordinal (its position in
 * __ALL_PROPERTIES) and a property id; ConnectionCursor writes values with the property id, and
 * queries use these constants. The EntityInfo getters return the static constants, so the store
 * can work with the entity without reflection.
 */
package com.dorsara.streamer;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public final class Connection_ implements EntityInfo<Connection> {

    public static final String __ENTITY_NAME = "Connection";

    /**
     * Entity id within the store's model; stored objects are tied to it.
     */
    public static final int __ENTITY_ID = 1;

    public static final Class<Connection> __ENTITY_CLASS = Connection.class;

    public static final String __DB_NAME = "Connection";

    /**
     * Creates ConnectionCursor instances for the store.
     */
    public static final CursorFactory<Connection> __CURSOR_FACTORY = new ConnectionCursor.Factory();

    static final ConnectionIdGetter __ID_GETTER = new ConnectionIdGetter();

    /**
     * Created before the Property fields below, which take it as their owning entity.
     */
    public static final Connection_ __INSTANCE = new Connection_();

    /**
     * Ordinal 0, property id 1; the extra true marks it as the id property and the last argument
     * is its name in the database.
     */
    public static final Property<Connection> id =
            new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

    public static final Property<Connection> name =
            new Property<>(__INSTANCE, 1, 2, String.class, "name");

    public static final Property<Connection> url =
            new Property<>(__INSTANCE, 2, 3, String.class, "url");

    public static final Property<Connection> mode =
            new Property<>(__INSTANCE, 3, 4, int.class, "mode");

    public static final Property<Connection> active =
            new Property<>(__INSTANCE, 4, 5, boolean.class, "active");

    public static final Property<Connection> username =
            new Property<>(__INSTANCE, 5, 6, String.class, "username");

    public static final Property<Connection> password =
            new Property<>(__INSTANCE, 6, 7, String.class, "password");

    public static final Property<Connection> auth =
            new Property<>(__INSTANCE, 7, 8, int.class, "auth");

    public static final Property<Connection> passphrase =
            new Property<>(__INSTANCE, 8, 9, String.class, "passphrase");

    public static final Property<Connection> pbkeylen =
            new Property<>(__INSTANCE, 9, 10, int.class, "pbkeylen");

    public static final Property<Connection> latency =
            new Property<>(__INSTANCE, 10, 11, int.class, "latency");

    public static final Property<Connection> maxbw =
            new Property<>(__INSTANCE, 11, 12, int.class, "maxbw");

    public static final Property<Connection> streamid =
            new Property<>(__INSTANCE, 12, 13, String.class, "streamid");

    public static final Property<Connection> srtMode =
            new Property<>(__INSTANCE, 13, 14, int.class, "srtMode");

    /**
     * Ordinal and property id differ here (14 and 16), and ristProfile below has ordinal 15 with
     * id 15; the cursor uses the id, so ids must stay as they are for stored values to map to the
     * right fields.
     */
    public static final Property<Connection> retransmitalgo =
            new Property<>(__INSTANCE, 14, 16, int.class, "retransmitalgo");

    public static final Property<Connection> ristProfile =
            new Property<>(__INSTANCE, 15, 15, int.class, "ristProfile");

    public static final Property<Connection> discovery =
            new Property<>(__INSTANCE, 16, 17, String.class, "discovery");

    public static final Property<Connection> json =
            new Property<>(__INSTANCE, 17, 18, String.class, "json");

    public static final Property<Connection> metadata =
            new Property<>(__INSTANCE, 18, 19, String.class, "metadata");

    public static final Property<Connection> preview =
            new Property<>(__INSTANCE, 19, 20, boolean.class, "preview");

    /**
     * Listed in ordinal order, 0 for id through 19 for preview, so each property's position
     * matches its ordinal.
     */
    @SuppressWarnings("unchecked")
    public static final Property<Connection>[] __ALL_PROPERTIES = new Property[]{
            id,
            name,
            url,
            mode,
            active,
            username,
            password,
            auth,
            passphrase,
            pbkeylen,
            latency,
            maxbw,
            streamid,
            srtMode,
            retransmitalgo,
            ristProfile,
            discovery,
            json,
            metadata,
            preview
    };

    /**
     * The id property the store uses to read and assign object ids.
     */
    public static final Property<Connection> __ID_PROPERTY = id;

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    @Override
    public Class<Connection> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public Property<Connection>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<Connection> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<Connection> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<Connection> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    /**
     * Reads the id for ConnectionCursor.getId and the store; an id of 0 means the object is not
     * stored yet.
     */
    static final class ConnectionIdGetter implements IdGetter<Connection> {
        @Override
        public long getId(Connection object) {
            return object.id;
        }
    }
}
