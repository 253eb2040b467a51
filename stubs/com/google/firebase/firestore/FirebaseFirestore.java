// Stand-in for Cloud Firestore (firebase-firestore), which no registry serves here. One in-memory
// store holds every collection for the whole process and is shared by all getInstance() callers.
// Reads, writes, queries and transactions run as real play-services Tasks on the main looper, and
// their listeners are called there, as on a device.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    /** collection path -> document id -> fields; ids sorted, the order Firestore lists documents in */
    private final Map<String, TreeMap<String, Map<String, Object>>> collections = new HashMap<>();

    private FirebaseFirestore() {
    }

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    /** Empties the store, for tests and runs that need a fresh database (not in the real API). */
    public static void clearStore() {
        INSTANCE.collections.clear();
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    /**
     * Runs the function on the main looper and then applies its writes all at once. Nothing else
     * can touch the store meanwhile, so no retry is needed. If the function or a write fails, the
     * task fails and nothing is written.
     */
    public <TResult> Task<TResult> runTransaction(Transaction.Function<TResult> updateFunction) {
        return Tasks.call(() -> {
            Transaction transaction = new Transaction();
            TResult result = updateFunction.apply(transaction);
            transaction.commit();
            return result;
        });
    }

    TreeMap<String, Map<String, Object>> documents(String collectionPath) {
        TreeMap<String, Map<String, Object>> documents = collections.get(collectionPath);
        if (documents == null) {
            documents = new TreeMap<>();
            collections.put(collectionPath, documents);
        }
        return documents;
    }

    /**
     * A value as Firestore keeps it, deeply copied: whole numbers become Long, Float becomes
     * Double, Date becomes Timestamp. Other types are refused as the real one refuses them.
     */
    static Object toStored(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean || value instanceof Long
                || value instanceof Double || value instanceof Timestamp) {
            return value;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float) {
            return ((Float) value).doubleValue();
        }
        if (value instanceof Date) {
            return new Timestamp((Date) value);
        }
        if (value instanceof Map) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put((String) entry.getKey(), toStored(entry.getValue()));
            }
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(toStored(item));
            }
            return list;
        }
        // A custom class lands here and is refused, while Firestore stores one through its
        // properties.
        throw new IllegalArgumentException("Unsupported type for a Firestore field: " + value.getClass().getName());
    }

    /** Firestore's order of value types: null, booleans, numbers, timestamps, strings, arrays, maps. */
    static int typeRank(Object value) {
        if (value == null) return 0;
        if (value instanceof Boolean) return 1;
        if (value instanceof Number) return 2;
        if (value instanceof Timestamp) return 3;
        if (value instanceof String) return 4;
        return value instanceof List ? 5 : 6;
    }

    static int compareValues(Object a, Object b) {
        int byType = Integer.compare(typeRank(a), typeRank(b));
        if (byType != 0 || a == null) return byType;
        if (a instanceof Boolean) return Boolean.compare((Boolean) a, (Boolean) b);
        if (a instanceof Long && b instanceof Long) return Long.compare((Long) a, (Long) b);
        // Double.compare puts NaN after every number; Firestore puts NaN before them.
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof Timestamp) return ((Timestamp) a).compareTo((Timestamp) b);
        if (a instanceof String) return ((String) a).compareTo((String) b);
        // arrays and maps: equal when equal, otherwise ordered by their text
        return a.equals(b) ? 0 : a.toString().compareTo(b.toString());
    }
}
