// Stand-in for ObjectBox (io.objectbox:objectbox-java), used only on Arm Linux hosts, where its native
// library is not served (see README.md, stubs/ section).
package io.objectbox;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * The store: one table of rows per entity, each row the property values by property id, keyed by
 * object id. Rows are kept in memory per store directory for the life of the process, so a store
 * opened again on the same directory finds them; nothing is written to disk.
 */
public class BoxStore {
    private static final Map<String, Map<Integer, Table>> STORES = new HashMap<>();

    static final class Table {
        long lastId;
        final TreeMap<Long, Map<Integer, Object>> rows = new TreeMap<>();
    }

    private final Map<Class<?>, EntityInfo<?>> mEntities;
    private final Map<Integer, Table> mTables;
    private final Map<Class<?>, Box<?>> mBoxes = new HashMap<>();

    BoxStore(File directory, Map<Class<?>, EntityInfo<?>> entities) {
        mEntities = entities;
        synchronized (STORES) {
            // Opening a directory that already has an open store shares its tables here, while
            // ObjectBox throws if another store is still open on that directory.
            mTables = STORES.computeIfAbsent(directory.getAbsolutePath(), path -> new HashMap<>());
        }
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> Box<T> boxFor(Class<T> entityClass) {
        Box<T> box = (Box<T>) mBoxes.get(entityClass);
        if (box == null) {
            EntityInfo<T> info = (EntityInfo<T>) mEntities.get(entityClass);
            if (info == null) {
                throw new IllegalArgumentException(entityClass + " is not a known entity");
            }
            box = new Box<>(this, info);
            mBoxes.put(entityClass, box);
        }
        return box;
    }

    Table table(EntityInfo<?> info) {
        synchronized (mTables) {
            return mTables.computeIfAbsent(info.getEntityId(), id -> new Table());
        }
    }

    /** A thread keeps no read transaction here, so there is nothing to free. */
    public void closeThreadResources() {
    }

    /** The rows stay with the directory for a store opened on it later. */
    public void close() {
    }
}
