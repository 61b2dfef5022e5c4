// Stand-in for ObjectBox (io.objectbox:objectbox-java), used only on Arm Linux hosts, where its native
// library is not served (see README.md, stubs/ section).
package io.objectbox.query;

import io.objectbox.Box;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/** A built query; each call reads the table as it is then. */
public class Query<T> {
    private final Box<T> mBox;
    private final Predicate<Map.Entry<Long, Map<Integer, Object>>> mFilter;
    private final Comparator<Map.Entry<Long, Map<Integer, Object>>> mOrder;

    Query(Box<T> box, Predicate<Map.Entry<Long, Map<Integer, Object>>> filter,
            Comparator<Map.Entry<Long, Map<Integer, Object>>> order) {
        mBox = box;
        mFilter = filter;
        mOrder = order;
    }

    public List<T> find() {
        return find(0, 0);
    }

    /** limit 0 means no limit. */
    public List<T> find(long offset, long limit) {
        List<Map.Entry<Long, Map<Integer, Object>>> rows = mBox.rows(mFilter, mOrder);
        List<T> found = new ArrayList<>();
        for (long i = offset; i < rows.size() && (limit == 0 || i < offset + limit); i++) {
            Map.Entry<Long, Map<Integer, Object>> row = rows.get((int) i);
            found.add(mBox.read(row.getKey(), row.getValue()));
        }
        return found;
    }

    public T findFirst() {
        List<T> found = find(0, 1);
        return found.isEmpty() ? null : found.get(0);
    }

    public long[] findIds() {
        List<Map.Entry<Long, Map<Integer, Object>>> rows = mBox.rows(mFilter, mOrder);
        long[] ids = new long[rows.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = rows.get(i).getKey();
        }
        return ids;
    }

    public long count() {
        return mBox.rows(mFilter, mOrder).size();
    }
}
