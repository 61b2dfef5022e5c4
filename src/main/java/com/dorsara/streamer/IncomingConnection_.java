/*
 * Gives ObjectBox the full description of the IncomingConnection entity: its names and entity id,
 * a cursor factory for reading and writing rows, an id getter, and one Property object per stored
 * field. Each Property carries an ordinal, which is its place in __ALL_PROPERTIES, and a separate
 * property id taken from the model. These two numbers differ for several fields, so they must not
 * be confused. The EntityInfo getters all return the shared static fields, so every caller works
 * with the same objects. Other code can also use the public Property fields to build queries on
 * IncomingConnection.
 */
package com.dorsara.streamer;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Metadata that tells ObjectBox how IncomingConnection maps to stored properties. Property ids identify
 * stored data, so changing one remaps existing values.
 */
public final class IncomingConnection_ implements EntityInfo<IncomingConnection> {

    /**
     * Returned by getEntityName; __DB_NAME below holds the same text.
     */
    public static final String __ENTITY_NAME = "IncomingConnection";

    /**
     * The entity's id in the model, returned by getEntityId; other entities in the same store use
     * other ids.
     */
    public static final int __ENTITY_ID = 2;

    public static final Class<IncomingConnection> __ENTITY_CLASS = IncomingConnection.class;

    public static final String __DB_NAME = "IncomingConnection";

    /**
     * Returned by getCursorFactory; it supplies the IncomingConnectionCursor objects that move
     * field values in and out of the store.
     */
    public static final CursorFactory<IncomingConnection> __CURSOR_FACTORY = new IncomingConnectionCursor.Factory();

    /**
     * One stateless instance, shared by every caller of getIdGetter.
     */
    static final IncomingConnectionIdGetter __ID_GETTER = new IncomingConnectionIdGetter();

    /**
     * Must be declared before the Property fields. Static fields initialise in text order, so
     * moving it below them would hand each Property a null entity.
     */
    public static final IncomingConnection_ __INSTANCE = new IncomingConnection_();

    /**
     * The arguments are ordinal, property id, type and name. The true marks this as the id
     * property.
     */
    public static final Property<IncomingConnection> id =
            new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

    /**
     * This shorter constructor form leaves out the id flag. Here, and for every property below,
     * the last argument is the stored name, which matches the Java field name.
     */
    public static final Property<IncomingConnection> name =
            new Property<>(__INSTANCE, 1, 2, String.class, "name");

    public static final Property<IncomingConnection> url =
            new Property<>(__INSTANCE, 2, 3, String.class, "url");

    public static final Property<IncomingConnection> mode =
            new Property<>(__INSTANCE, 3, 4, int.class, "mode");

    public static final Property<IncomingConnection> active =
            new Property<>(__INSTANCE, 4, 5, boolean.class, "active");

    public static final Property<IncomingConnection> username =
            new Property<>(__INSTANCE, 5, 6, String.class, "username");

    /**
     * Stored as a plain String property, like username and passphrase; nothing in this class
     * transforms the value.
     */
    public static final Property<IncomingConnection> password =
            new Property<>(__INSTANCE, 6, 7, String.class, "password");

    public static final Property<IncomingConnection> auth =
            new Property<>(__INSTANCE, 7, 8, int.class, "auth");

    public static final Property<IncomingConnection> passphrase =
            new Property<>(__INSTANCE, 8, 9, String.class, "passphrase");

    public static final Property<IncomingConnection> pbkeylen =
            new Property<>(__INSTANCE, 9, 10, int.class, "pbkeylen");

    public static final Property<IncomingConnection> latency =
            new Property<>(__INSTANCE, 10, 11, int.class, "latency");

    public static final Property<IncomingConnection> maxbw =
            new Property<>(__INSTANCE, 11, 12, int.class, "maxbw");

    public static final Property<IncomingConnection> streamid =
            new Property<>(__INSTANCE, 12, 13, String.class, "streamid");

    public static final Property<IncomingConnection> srtMode =
            new Property<>(__INSTANCE, 13, 14, int.class, "srtMode");

    /**
     * Property ids follow MyObjectBox, not Connection_: retransmitalgo is 17, discovery to preview
     * are 18 to 21, and buffering keeps 16.
     */
    public static final Property<IncomingConnection> retransmitalgo =
            new Property<>(__INSTANCE, 14, 17, int.class, "retransmitalgo");

    /**
     * ristProfile is one of the few properties whose ordinal and property id are equal (both 15);
     * most of the later ones differ.
     */
    public static final Property<IncomingConnection> ristProfile =
            new Property<>(__INSTANCE, 15, 15, int.class, "ristProfile");

    /**
     * The ordinal is 16 but the property id is 18, so the ordinal and the id drift apart from here
     * on.
     */
    public static final Property<IncomingConnection> discovery =
            new Property<>(__INSTANCE, 16, 18, String.class, "discovery");

    public static final Property<IncomingConnection> json =
            new Property<>(__INSTANCE, 17, 19, String.class, "json");

    public static final Property<IncomingConnection> metadata =
            new Property<>(__INSTANCE, 18, 20, String.class, "metadata");

    public static final Property<IncomingConnection> preview =
            new Property<>(__INSTANCE, 19, 21, boolean.class, "preview");

    /**
     * buffering comes last by ordinal (20) but holds property id 16, so looking a property up by
     * ordinal and by id lands on different fields.
     */
    public static final Property<IncomingConnection> buffering =
            new Property<>(__INSTANCE, 20, 16, int.class, "buffering");

    /**
     * Array order matches the ordinals 0 to 20 given to each Property.
     */
    @SuppressWarnings("unchecked")
    public static final Property<IncomingConnection>[] __ALL_PROPERTIES = new Property[]{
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
            preview,
            buffering
    };

    /**
     * The same object as id, exposed separately because getIdProperty returns it.
     */
    public static final Property<IncomingConnection> __ID_PROPERTY = id;

    /**
     * Each getter below simply returns one of the static fields above, so nothing is built when
     * the methods are called.
     */
    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    @Override
    public Class<IncomingConnection> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public Property<IncomingConnection>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<IncomingConnection> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<IncomingConnection> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<IncomingConnection> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    /**
     * Reads the id field directly. The cursor uses it to get an entity's id.
     */
    static final class IncomingConnectionIdGetter implements IdGetter<IncomingConnection> {
        @Override
        public long getId(IncomingConnection object) {
            // The field is read directly, with no accessor call in between.
            return object.id;
        }
    }
}
