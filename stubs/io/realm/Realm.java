// Stand-in for Realm Java's io.realm.Realm. Realm's engine is native Android code with a
// Gradle-only annotation processor, so this is a small object database in memory: one store for
// the process, shared by every instance as one database file would be. Stored (managed) objects
// are the model objects themselves; a write transaction belongs to the thread that began it, and
// a cancelled one restores what it changed.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import io.realm.annotations.PrimaryKey;

import java.io.Closeable;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

public class Realm implements Closeable {

    public interface Transaction {
        void execute(Realm realm);
    }

    private static final Object STORE = new Object();
    private static final Map<Class<?>, LinkedHashMap<Object, Object>> tables = new HashMap<>();
    private static final ReentrantLock writeLock = new ReentrantLock();
    private static final List<WeakReference<Runnable>> listeners = new CopyOnWriteArrayList<>();
    private static final Map<Class<?>, List<Field>> fieldCache = new HashMap<>();
    private static volatile long version;
    private static Map<Class<?>, LinkedHashMap<Object, Object>> savedTables;
    private static Map<Object, Object[]> savedValues;

    private static final ThreadLocal<int[]> openOnThread = ThreadLocal.withInitial(() -> new int[1]);
    private boolean closed;

    /**
     * Nothing ties an instance to the thread that opened it, so any thread may use it here, while
     * Realm throws when an instance is used from another thread.
     */
    private Realm() {
        openOnThread.get()[0]++;
    }

    public static Realm getDefaultInstance() {
        return new Realm();
    }

    /** Closing a thread's last open instance cancels the write transaction it left open. */
    public void close() {
        if (closed) return;
        closed = true;
        if (--openOnThread.get()[0] == 0 && isInTransaction()) cancelTransaction();
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean isInTransaction() {
        return writeLock.isHeldByCurrentThread();
    }

    public void beginTransaction() {
        if (writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("The Realm is already in a write transaction");
        }
        writeLock.lock();
        synchronized (STORE) {
            savedTables = new HashMap<>();
            savedValues = new IdentityHashMap<>();
            for (Map.Entry<Class<?>, LinkedHashMap<Object, Object>> table : tables.entrySet()) {
                savedTables.put(table.getKey(), new LinkedHashMap<>(table.getValue()));
                for (Object object : table.getValue().values()) {
                    savedValues.put(object, capture(object));
                }
            }
        }
    }

    public void commitTransaction() {
        requireWrite();
        version++;
        savedTables = null;
        savedValues = null;
        writeLock.unlock();
        new Handler(Looper.getMainLooper()).post(() -> {
            for (WeakReference<Runnable> listener : listeners) {
                Runnable runnable = listener.get();
                if (runnable == null) listeners.remove(listener);
                else runnable.run();
            }
        });
    }

    public void cancelTransaction() {
        requireWrite();
        synchronized (STORE) {
            tables.clear();
            tables.putAll(savedTables);
            for (Map.Entry<Object, Object[]> saved : savedValues.entrySet()) {
                restore(saved.getKey(), saved.getValue());
            }
            version++;
        }
        savedTables = null;
        savedValues = null;
        writeLock.unlock();
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } catch (Throwable e) {
            cancelTransaction();
            throw e;
        }
        commitTransaction();
    }

    /**
     * A closed instance still runs queries here, while Realm throws IllegalStateException.
     */
    public <E> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz, null);
    }

    public <E> E createObject(Class<E> clazz, Object primaryKeyValue) {
        requireWrite();
        E object = newInstance(clazz);
        try {
            primaryKey(clazz).set(object, primaryKeyValue);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        synchronized (STORE) {
            LinkedHashMap<Object, Object> table = table(clazz);
            if (table.containsKey(primaryKeyValue)) {
                throw new IllegalArgumentException("Primary key value already exists: " + primaryKeyValue);
            }
            // The stored row is the caller's own object, so its fields can be changed outside a
            // transaction here, while Realm throws when a managed object's field is written
            // without one.
            table.put(primaryKeyValue, object);
            version++;
        }
        return object;
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        requireWrite();
        Class<?> clazz = object.getClass();
        Field key = primaryKey(clazz);
        synchronized (STORE) {
            LinkedHashMap<Object, Object> table = table(clazz);
            // A class without a primary key gets a new row on each call here, while Realm rejects
            // copyToRealmOrUpdate for such a class with IllegalArgumentException.
            Object id = key == null ? new Object() : read(key, object);
            Object stored = table.get(id);
            if (stored == object) return object;
            if (stored == null) {
                stored = newInstance(clazz);
                table.put(id, stored);
            }
            // Single model fields stay shared, and list items become copies that are not put in
            // their own tables here, while Realm stores the whole object graph as managed rows.
            copyFields(object, stored);
            version++;
            return (E) stored;
        }
    }

    public <E extends RealmModel> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        List<E> stored = new ArrayList<>();
        for (E object : objects) stored.add(copyToRealmOrUpdate(object));
        return stored;
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E copyFromRealm(E object) {
        // Any object is copied here, stored or not, and single model fields are shared rather than
        // copied, while Realm rejects an unmanaged object and copies the whole graph.
        return (E) copyOf(object);
    }

    public <E extends RealmModel> List<E> copyFromRealm(Iterable<E> objects) {
        List<E> copies = new ArrayList<>();
        for (E object : objects) copies.add(copyFromRealm(object));
        return copies;
    }

    public void deleteAll() {
        requireWrite();
        synchronized (STORE) {
            tables.clear();
            version++;
        }
    }

    // ---- the store, for RealmQuery and RealmResults ----

    static long version() {
        return version;
    }

    static List<Object> rows(Class<?> clazz) {
        synchronized (STORE) {
            LinkedHashMap<Object, Object> table = tables.get(clazz);
            return table == null ? new ArrayList<>() : new ArrayList<>(table.values());
        }
    }

    void delete(Iterable<?> objects) {
        requireWrite();
        synchronized (STORE) {
            for (Object object : objects) {
                LinkedHashMap<Object, Object> table = tables.get(object.getClass());
                if (table != null) table.values().removeIf(stored -> stored == object);
            }
            version++;
        }
    }

    static void addChangeListener(Runnable listener) {
        listeners.add(new WeakReference<>(listener));
    }

    static Object read(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static Field field(Class<?> clazz, String name) {
        for (Field field : fields(clazz)) {
            if (field.getName().equals(name)) return field;
        }
        throw new IllegalArgumentException("Invalid field name: '" + name + "' in " + clazz.getSimpleName());
    }

    private void requireWrite() {
        if (!writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        }
    }

    private static LinkedHashMap<Object, Object> table(Class<?> clazz) {
        return tables.computeIfAbsent(clazz, c -> new LinkedHashMap<>());
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Field field : fields(clazz)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) return field;
        }
        return null;
    }

    private static List<Field> fields(Class<?> clazz) {
        synchronized (fieldCache) {
            List<Field> fields = fieldCache.get(clazz);
            if (fields == null) {
                fields = new ArrayList<>();
                for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
                    for (Field field : c.getDeclaredFields()) {
                        if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) continue;
                        field.setAccessible(true);
                        fields.add(field);
                    }
                }
                fieldCache.put(clazz, fields);
            }
            return fields;
        }
    }

    private static <E> E newInstance(Class<E> clazz) {
        try {
            java.lang.reflect.Constructor<E> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + clazz.getName(), e);
        }
    }

    /** Copies every field; lists are copied with copies of their objects, so the two don't share. */
    @SuppressWarnings("unchecked")
    private static void copyFields(Object from, Object to) {
        try {
            for (Field field : fields(from.getClass())) {
                Object value = field.get(from);
                if (value instanceof RealmList) {
                    RealmList<Object> list = new RealmList<>();
                    for (Object item : (RealmList<Object>) value) {
                        list.add(item instanceof RealmModel ? copyOf(item) : item);
                    }
                    value = list;
                }
                field.set(to, value);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object copyOf(Object object) {
        Object copy = newInstance(object.getClass());
        copyFields(object, copy);
        return copy;
    }

    private static Object[] capture(Object object) {
        List<Field> fields = fields(object.getClass());
        Object[] values = new Object[fields.size() * 2];
        for (int i = 0; i < fields.size(); i++) {
            values[i] = read(fields.get(i), object);
            if (values[i] instanceof RealmList) values[fields.size() + i] = new ArrayList<>((RealmList<?>) values[i]);
        }
        return values;
    }

    @SuppressWarnings("unchecked")
    private static void restore(Object object, Object[] values) {
        List<Field> fields = fields(object.getClass());
        try {
            for (int i = 0; i < fields.size(); i++) {
                fields.get(i).set(object, values[i]);
                if (values[i] instanceof RealmList) {
                    RealmList<Object> list = (RealmList<Object>) values[i];
                    list.clear();
                    list.addAll((List<Object>) values[fields.size() + i]);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
