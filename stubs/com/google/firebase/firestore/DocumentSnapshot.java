// Stand-in for Cloud Firestore's DocumentSnapshot (see FirebaseFirestore): a document's fields,
// and toObject, which fills a model's fields of the same names and fails on a value it can't
// convert.
package com.google.firebase.firestore;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Date;
import java.util.Map;

public class DocumentSnapshot {
    private final String id;
    private final Map<String, Object> data;

    DocumentSnapshot(String id, Map<String, Object> data) {
        this.id = id;
        this.data = data;
    }

    public String getId() {
        return id;
    }

    public Object get(String field) {
        return data == null ? null : data.get(field);
    }

    public Date getDate(String field) {
        return (Date) get(field);
    }

    public <T> T toObject(Class<T> valueType) {
        if (data == null) return null;
        try {
            T object = valueType.getDeclaredConstructor().newInstance();
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                // Any non-static field with the entry's name is written here, private ones
                // included, with no setters or name annotations, while Firestore maps only through
                // public fields and setters.
                Field field = field(valueType, entry.getKey());
                if (field != null && entry.getValue() != null) field.set(object, convert(entry.getValue(), field));
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not deserialize object of class " + valueType.getName(), e);
        }
    }

    private static Field field(Class<?> type, String name) {
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.getName().equals(name) && !Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    return field;
                }
            }
        }
        return null;
    }

    private static Object convert(Object value, Field field) {
        Class<?> type = field.getType();
        if (value instanceof Number) {
            Number number = (Number) value;
            // intValue() silently truncates a long that is out of int range, where Firestore
            // throws; a float field falls through to the exception below.
            if (type == int.class || type == Integer.class) return number.intValue();
            if (type == long.class || type == Long.class) return number.longValue();
            if (type == double.class || type == Double.class) return number.doubleValue();
        } else if (value instanceof Boolean && (type == boolean.class || type == Boolean.class)) {
            return value;
        } else if (type.isInstance(value) && (value instanceof String || value instanceof Date)) {
            return value;
        }
        throw new RuntimeException("Could not deserialize object. Failed to convert value of type "
                + value.getClass().getName() + " to " + type.getSimpleName() + " (found in field '" + field.getName() + "')");
    }
}
