// Stand-in for Firestore's DocumentReference (see FirebaseFirestore): names one document and reads,
// overwrites, updates or deletes it in the in-memory store, and names the collections under it.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String collectionPath;
    private final String id;

    DocumentReference(FirebaseFirestore firestore, String collectionPath, String id) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /** A collection under this document. */
    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(firestore, path() + "/" + collectionPath);
    }

    public Task<DocumentSnapshot> get() {
        return Tasks.call(this::read);
    }

    /** Replaces the whole document. */
    public Task<Void> set(Map<String, Object> data) {
        return firestore.<Void>runTransaction(transaction -> {
            transaction.set(this, data);
            return null;
        });
    }

    /** Removes the document; removing one that does not exist succeeds too. */
    public Task<Void> delete() {
        return Tasks.call(() -> {
            firestore.documents(collectionPath).remove(id);
            return null;
        });
    }

    /** Changes the given fields; fails with NOT_FOUND when the document does not exist. */
    public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
        return firestore.<Void>runTransaction(transaction -> {
            transaction.update(this, field, value, moreFieldsAndValues);
            return null;
        });
    }

    String path() {
        return collectionPath + "/" + id;
    }

    /** A copy of the stored fields, or null when there is no such document. */
    Map<String, Object> current() {
        Map<String, Object> fields = firestore.documents(collectionPath).get(id);
        return fields == null ? null : fieldsOf(fields);
    }

    DocumentSnapshot read() {
        return new DocumentSnapshot(this, current());
    }

    void store(Map<String, Object> fields) {
        firestore.documents(collectionPath).put(id, fields);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> fieldsOf(Map<String, Object> data) {
        return (Map<String, Object>) FirebaseFirestore.toStored(data);
    }

    static Map<String, Object> fieldsOf(String field, Object value, Object[] moreFieldsAndValues) {
        if (moreFieldsAndValues.length % 2 != 0) {
            throw new IllegalArgumentException("Missing value in call to update(): every field needs a value");
        }
        Map<String, Object> fields = new HashMap<>();
        // The name is one key here; a real update reads dots in it as a path into nested maps.
        fields.put(field, FirebaseFirestore.toStored(value));
        for (int i = 0; i < moreFieldsAndValues.length; i += 2) {
            fields.put((String) moreFieldsAndValues[i], FirebaseFirestore.toStored(moreFieldsAndValues[i + 1]));
        }
        return fields;
    }
}
