// Stand-in for ObjectBox (io.objectbox:objectbox-java), used only on Arm Linux hosts, where its native
// library is not served (see README.md, stubs/ section).
package io.objectbox;

import io.objectbox.query.QueryBuilder;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

/**
 * The objects of one entity. put goes through the entity's generated cursor; reading makes a new
 * object and sets its fields by property name from the stored row.
 */
public class Box<T> {
    private static final AtomicLong HANDLES = new AtomicLong();

    private final BoxStore mStore;
    private final EntityInfo<T> mInfo;

    Box(BoxStore store, EntityInfo<T> info) {
        mStore = store;
        mInfo = info;
    }

    public long put(T entity) {
        BoxStore.Table table = mStore.table(mInfo);
        synchronized (table) {
            Cursor<T> cursor = mInfo.getCursorFactory().createCursor(new Transaction(), HANDLES.incrementAndGet(),
                    mStore);
            try {
                return cursor.put(entity);
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Each entity is stored by a separate put, here and in put(Collection), whereas the library
     * writes them in one transaction, so a failure part-way leaves the earlier ones stored.
     */
    @SafeVarargs
    public final void put(T... entities) {
        for (T entity : entities) {
            put(entity);
        }
    }

    public void put(Collection<T> entities) {
        for (T entity : entities) {
            put(entity);
        }
    }

    public T get(long id) {
        BoxStore.Table table = mStore.table(mInfo);
        Map<Integer, Object> row;
        synchronized (table) {
            row = table.rows.get(id);
        }
        return row == null ? null : read(id, row);
    }

    public List<T> getAll() {
        return query().build().find();
    }

    public long count() {
        BoxStore.Table table = mStore.table(mInfo);
        synchronized (table) {
            return table.rows.size();
        }
    }

    public boolean remove(long id) {
        BoxStore.Table table = mStore.table(mInfo);
        synchronized (table) {
            return table.rows.remove(id) != null;
        }
    }

    public boolean remove(T entity) {
        return remove(mInfo.getIdGetter().getId(entity));
    }

    public void removeByIds(Collection<Long> ids) {
        for (long id : ids) {
            remove(id);
        }
    }

    public void removeAll() {
        BoxStore.Table table = mStore.table(mInfo);
        synchronized (table) {
            table.rows.clear();
        }
    }

    public QueryBuilder<T> query() {
        return new QueryBuilder<>(this);
    }

    /** The rows that match, in id order, then sorted by the given order when there is one. */
    public List<Map.Entry<Long, Map<Integer, Object>>> rows(Predicate<Map.Entry<Long, Map<Integer, Object>>> filter,
            Comparator<Map.Entry<Long, Map<Integer, Object>>> order) {
        // This method is not in the library's Box: it gathers the matching entries while holding
        // the table lock, then sorts the copy outside the lock.
        List<Map.Entry<Long, Map<Integer, Object>>> rows = new ArrayList<>();
        BoxStore.Table table = mStore.table(mInfo);
        synchronized (table) {
            for (Map.Entry<Long, Map<Integer, Object>> row : table.rows.entrySet()) {
                if (filter.test(row)) {
                    rows.add(new AbstractMap.SimpleImmutableEntry<>(row));
                }
            }
        }
        if (order != null) {
            rows.sort(order);
        }
        return rows;
    }

    public T read(long id, Map<Integer, Object> row) {
        try {
            // Entities are built by reflection, so each one needs a no-argument constructor and a
            // field named for every property, found up the superclass chain, and any failure
            // surfaces as IllegalStateException.
            Constructor<T> constructor = mInfo.getEntityClass().getDeclaredConstructor();
            constructor.setAccessible(true);
            T entity = constructor.newInstance();
            for (Property<T> property : mInfo.getAllProperties()) {
                Object value = property.isId ? Long.valueOf(id) : row.get(property.id);
                if (value == null) {
                    continue;
                }
                Field field = field(entity.getClass(), property.name);
                Class<?> type = field.getType();
                if (type == boolean.class) {
                    field.setBoolean(entity, ((Number) value).longValue() != 0);
                } else if (type == int.class) {
                    field.setInt(entity, ((Number) value).intValue());
                } else if (type == long.class) {
                    field.setLong(entity, ((Number) value).longValue());
                } else if (type == float.class) {
                    field.setFloat(entity, ((Number) value).floatValue());
                } else if (type == double.class) {
                    field.setDouble(entity, ((Number) value).doubleValue());
                } else {
                    field.set(entity, value);
                }
            }
            return entity;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("can't read " + mInfo.getEntityName() + " " + id, e);
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(type.getName() + "." + name);
    }
}
