// Stand-in for ObjectBox (io.objectbox:objectbox-java), used only on Arm Linux hosts, where its native
// library is not served (see README.md, stubs/ section).
package io.objectbox.query;

import io.objectbox.Box;
import io.objectbox.Property;

import java.util.Comparator;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Collects the conditions (all must hold) and the order of a query. Strings are ordered without
 * regard to case, a missing value before any other.
 */
public class QueryBuilder<T> {
    public enum StringOrder {
        CASE_INSENSITIVE,
        CASE_SENSITIVE
    }

    private final Box<T> mBox;
    private Predicate<Map.Entry<Long, Map<Integer, Object>>> mFilter = row -> true;
    private Comparator<Map.Entry<Long, Map<Integer, Object>>> mOrder;

    public QueryBuilder(Box<T> box) {
        mBox = box;
    }

    private static Object value(Property<?> property, Map.Entry<Long, Map<Integer, Object>> row) {
        return property.isId ? row.getKey() : row.getValue().get(property.id);
    }

    public QueryBuilder<T> equal(Property<T> property, boolean value) {
        mFilter = mFilter.and(row -> {
            Object stored = value(property, row);
            return stored != null && (((Number) stored).longValue() != 0) == value;
        });
        return this;
    }

    public QueryBuilder<T> equal(Property<T> property, String value, StringOrder order) {
        mFilter = mFilter.and(row -> {
            Object stored = value(property, row);
            return stored instanceof String && (order == StringOrder.CASE_SENSITIVE
                    ? stored.equals(value) : ((String) stored).equalsIgnoreCase(value));
        });
        return this;
    }

    public QueryBuilder<T> order(Property<T> property) {
        Comparator<Map.Entry<Long, Map<Integer, Object>>> order = (a, b) -> compare(value(property, a),
                value(property, b));
        mOrder = mOrder == null ? order : mOrder.thenComparing(order);
        return this;
    }

    public QueryBuilder<T> orderDesc(Property<T> property) {
        Comparator<Map.Entry<Long, Map<Integer, Object>>> order = (a, b) -> compare(value(property, b),
                value(property, a));
        mOrder = mOrder == null ? order : mOrder.thenComparing(order);
        return this;
    }

    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof String) {
            return ((String) a).compareToIgnoreCase((String) b);
        }
        if (a instanceof Float || a instanceof Double) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
    }

    public Query<T> build() {
        // The builder can still be used after build() here, while ObjectBox closes it, so later
        // calls on it throw.
        return new Query<>(mBox, mFilter, mOrder);
    }
}
