// Stand-in for Realm Java's io.realm.RealmQuery: a mutable builder over one model class of the
// in-memory store of io.realm.Realm (or over the rows of a RealmResults). Each condition narrows
// this same query and returns it; fields are named as in the model.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

public class RealmQuery<E> {
    final Realm realm;
    final Class<E> clazz;
    final RealmResults<E> parent;
    final List<Predicate<Object>> conditions = new ArrayList<>();
    Comparator<Object> order;

    RealmQuery(Realm realm, Class<E> clazz, RealmResults<E> parent) {
        this.realm = realm;
        this.clazz = clazz;
        this.parent = parent;
    }

    private RealmQuery<E> when(String fieldName, Predicate<Object> test) {
        // Only a plain field of the model is found, so a dotted link path throws here; a value of
        // the wrong type just fails the test, where Realm throws.
        Field field = Realm.field(clazz, fieldName);
        conditions.add(object -> test.test(Realm.read(field, object)));
        return this;
    }

    private static boolean same(Object value, Object wanted) {
        if (value instanceof Number && wanted instanceof Number) {
            // Numbers are compared as longs here, so a stored 2.7 matches 2, a case Realm rejects
            // as a type mismatch.
            return ((Number) value).longValue() == ((Number) wanted).longValue();
        }
        return Objects.equals(value, wanted);
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return equalTo(fieldName, value, Case.SENSITIVE);
    }

    public RealmQuery<E> equalTo(String fieldName, String value, Case casing) {
        return when(fieldName, v -> casing == Case.INSENSITIVE && v != null && value != null
                ? ((String) v).equalsIgnoreCase(value) : Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return when(fieldName, v -> same(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return when(fieldName, v -> same(v, value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, Integer value) {
        return when(fieldName, v -> !same(v, value));
    }

    public RealmQuery<E> in(String fieldName, String[] values) {
        // An empty array matches no row here, while Realm throws IllegalArgumentException for it.
        List<String> wanted = Arrays.asList(values);
        return when(fieldName, wanted::contains);
    }

    public RealmQuery<E> in(String fieldName, Integer[] values) {
        return when(fieldName, v -> Arrays.stream(values).anyMatch(w -> same(v, w)));
    }

    public RealmQuery<E> contains(String fieldName, String value, Case casing) {
        return when(fieldName, v -> v != null && (casing == Case.INSENSITIVE
                ? ((String) v).toLowerCase().contains(value.toLowerCase()) : ((String) v).contains(value)));
    }

    public RealmQuery<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        Field field = Realm.field(clazz, fieldName);
        Comparator<Object> byField = Comparator.comparing(o -> (Comparable) Realm.read(field, o),
                Comparator.nullsFirst(Comparator.<Comparable>naturalOrder()));
        if (sortOrder == Sort.DESCENDING) byField = byField.reversed();
        order = order == null ? byField : order.thenComparing(byField);
        return this;
    }

    public RealmQuery<E> sort(String fieldName1, Sort sortOrder1, String fieldName2, Sort sortOrder2) {
        return sort(fieldName1, sortOrder1).sort(fieldName2, sortOrder2);
    }

    public RealmResults<E> findAll() {
        RealmQuery<E> copy = new RealmQuery<>(realm, clazz, parent);
        copy.conditions.addAll(conditions);
        copy.order = order;
        return new RealmResults<>(copy);
    }

    public E findFirst() {
        List<E> rows = evaluate();
        return rows.isEmpty() ? null : rows.get(0);
    }

    public long count() {
        return evaluate().size();
    }

    public Number max(String fieldName) {
        Field field = Realm.field(clazz, fieldName);
        Number max = null;
        for (E row : evaluate()) {
            Number value = (Number) Realm.read(field, row);
            if (value != null && (max == null || value.doubleValue() > max.doubleValue())) max = value;
        }
        return max;
    }

    @SuppressWarnings("unchecked")
    List<E> evaluate() {
        List<Object> source = parent != null ? new ArrayList<>(parent.rows()) : Realm.rows(clazz);
        List<E> rows = new ArrayList<>();
        for (Object row : source) {
            if (conditions.stream().allMatch(c -> c.test(row))) rows.add((E) row);
        }
        if (order != null) rows.sort(order);
        return rows;
    }
}
