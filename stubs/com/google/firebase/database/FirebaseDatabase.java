// Stand-in for the Firebase Realtime Database (firebase-database), which no registry serves here.
// The whole database is one in-memory JSON-like tree (maps of Long, Double, Boolean and String
// leaves) shared by the process. Reads, writes and transactions run on the main looper, in the
// order they were asked for, and their callbacks are called there, as on a device.
package com.google.firebase.database;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private Object root;

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new String[0]);
    }

    /** A copy of the value at the path, or null when nothing is there. */
    Object read(String[] path) {
        Object node = root;
        for (String key : path) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return toPlain(node);
    }

    /** Stores a plain value at the path; null (or an empty map) removes the node. */
    void write(String[] path, Object plainValue) {
        root = put(root, path, 0, plainValue);
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, String[] path, int index, Object value) {
        if (index == path.length) return value;
        Map<String, Object> map = node instanceof Map ? (Map<String, Object>) node : new HashMap<>();
        Object child = put(map.get(path[index]), path, index + 1, value);
        if (child == null) {
            map.remove(path[index]);
        } else {
            map.put(path[index], child);
        }
        return map.isEmpty() ? null : map;
    }

    /**
     * A value as the database keeps it: whole numbers as Long, other numbers as Double, maps as
     * maps without null children, other objects as maps of their public fields that are not
     * @Exclude'd. Empty maps are no value at all.
     */
    static Object toPlain(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Double || value instanceof Float) return ((Number) value).doubleValue();
        if (value instanceof Number) return ((Number) value).longValue();
        Map<String, Object> map = new HashMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                putPlain(map, String.valueOf(entry.getKey()), entry.getValue());
            }
        } else {
            try {
                // Only public fields are read; the real database also uses public getters and
                // stores a List, which here gives no value.
                for (Field field : value.getClass().getFields()) {
                    if (!Modifier.isStatic(field.getModifiers()) && !field.isAnnotationPresent(Exclude.class)) {
                        putPlain(map, field.getName(), field.get(value));
                    }
                }
            } catch (IllegalAccessException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return map.isEmpty() ? null : map;
    }

    private static void putPlain(Map<String, Object> map, String key, Object value) {
        Object plain = toPlain(value);
        if (plain != null) map.put(key, plain);
    }

    /** The plain value as the given type; a class is filled through its public fields. */
    @SuppressWarnings("unchecked")
    static <T> T fromPlain(Object value, Class<T> type) {
        if (value == null) return null;
        if (type == int.class || type == Integer.class) return (T) (Integer) ((Number) value).intValue();
        if (type == long.class || type == Long.class) return (T) (Long) ((Number) value).longValue();
        if (type == double.class || type == Double.class) return (T) (Double) ((Number) value).doubleValue();
        if (type == boolean.class) return (T) value;
        if (type.isInstance(value)) return type.cast(value);
        if (!(value instanceof Map)) {
            throw new IllegalArgumentException("Can't convert " + value.getClass().getName() + " to " + type.getName());
        }
        try {
            T object = type.getDeclaredConstructor().newInstance();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Field field;
                try {
                    field = type.getField((String) entry.getKey());
                } catch (NoSuchFieldException unknown) {
                    continue; // a property the class does not have is left out
                }
                if (!Modifier.isStatic(field.getModifiers()) && !field.isAnnotationPresent(Exclude.class)) {
                    field.set(object, fromPlain(entry.getValue(), field.getType()));
                }
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Can't convert to " + type.getName(), e);
        }
    }
}
