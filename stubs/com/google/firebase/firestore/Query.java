// Stand-in for Cloud Firestore's Query (see FirebaseFirestore): a filter, order, cursor and limit
// over one collection of the JSON document store; get() runs it and returns a completed Task.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class Query {
    public enum Direction { ASCENDING, DESCENDING }

    final String collection;
    private final List<Predicate<Map<String, Object>>> filters = new ArrayList<>();
    private String orderField;
    private Direction direction = Direction.ASCENDING;
    private Object startAfter;
    private long limit = -1;

    Query(String collection) {
        this.collection = collection;
    }

    private Query copy() {
        Query copy = new Query(collection);
        copy.filters.addAll(filters);
        copy.orderField = orderField;
        copy.direction = direction;
        copy.startAfter = startAfter;
        copy.limit = limit;
        return copy;
    }

    /** Firestore's order within one type; values of different types don't compare. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static Integer compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Date && b instanceof Date || a instanceof String && b instanceof String
                || a instanceof Boolean && b instanceof Boolean) {
            return ((Comparable) a).compareTo(b);
        }
        return null;
    }

    public Query whereGreaterThan(String field, Object value) {
        Query query = copy();
        query.filters.add(doc -> {
            Integer order = compare(doc.get(field), value);
            return order != null && order > 0;
        });
        return query;
    }

    public Query orderBy(String field, Direction direction) {
        Query query = copy();
        // A second orderBy replaces the first here, while Firestore adds it as a further sort key
        // after the first.
        query.orderField = field;
        query.direction = direction;
        return query;
    }

    public Query startAfter(Object... fieldValues) {
        Query query = copy();
        query.startAfter = fieldValues[0];
        return query;
    }

    public Query limit(long limit) {
        Query query = copy();
        query.limit = limit;
        return query;
    }

    public Task<QuerySnapshot> get() {
        List<QueryDocumentSnapshot> found = new ArrayList<>();
        try {
            for (Map.Entry<String, Map<String, Object>> doc : FirebaseFirestore.documents(collection).entrySet()) {
                if (filters.stream().allMatch(f -> f.test(doc.getValue()))) {
                    found.add(new QueryDocumentSnapshot(doc.getKey(), doc.getValue()));
                }
            }
        } catch (Exception e) {
            return Tasks.forException(e);
        }
        if (orderField != null) {
            Comparator<QueryDocumentSnapshot> byField = (a, b) -> {
                // Documents that lack the order field, or hold a value of another type, count as
                // equal and stay in the results here, while Firestore leaves out documents that
                // lack it.
                Integer order = compare(a.get(orderField), b.get(orderField));
                return order == null ? 0 : order;
            };
            found.sort(direction == Direction.ASCENDING ? byField : byField.reversed());
            if (startAfter != null) {
                found.removeIf(doc -> {
                    Integer order = compare(doc.get(orderField), startAfter);
                    return order == null || (direction == Direction.ASCENDING ? order <= 0 : order >= 0);
                });
            }
        }
        // A limit of zero returns nothing and a negative limit means no limit here, while
        // Firestore throws for any limit that is not positive.
        if (limit >= 0 && found.size() > limit) found = new ArrayList<>(found.subList(0, (int) limit));
        return Tasks.forResult(new QuerySnapshot(found));
    }
}
