// Stand-in for Firestore's Transaction (see FirebaseFirestore.runTransaction): reads documents and
// collects writes, which are applied together when the transaction function has returned.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads go straight to the store. Writes are staged until commit(), which merges them per path in
 * call order, so an update sees an earlier set, and then stores each path once. Unlike Firestore,
 * a get after a write is allowed, and reads are never rechecked for changes before the commit.
 */
public class Transaction {
    public interface Function<TResult> {
        TResult apply(Transaction transaction) throws FirebaseFirestoreException;
    }

    private static final class Write {
        final DocumentReference reference;
        final Map<String, Object> fields;
        final boolean update;

        Write(DocumentReference reference, Map<String, Object> fields, boolean update) {
            this.reference = reference;
            this.fields = fields;
            this.update = update;
        }
    }

    private final Set<String> readAsMissing = new HashSet<>();
    private final List<Write> writes = new ArrayList<>();
    private boolean committed;

    Transaction() {
    }

    public DocumentSnapshot get(DocumentReference documentRef) throws FirebaseFirestoreException {
        DocumentSnapshot snapshot = documentRef.read();
        if (!snapshot.exists()) readAsMissing.add(documentRef.path());
        return snapshot;
    }

    public Transaction set(DocumentReference documentRef, Map<String, Object> data) {
        return add(new Write(documentRef, DocumentReference.fieldsOf(data), false));
    }

    public Transaction update(DocumentReference documentRef, String field, Object value, Object... moreFieldsAndValues) {
        if (readAsMissing.contains(documentRef.path())) {
            throw new IllegalStateException("Can't update a document that doesn't exist.");
        }
        return add(new Write(documentRef, DocumentReference.fieldsOf(field, value, moreFieldsAndValues), true));
    }

    private Transaction add(Write write) {
        if (committed) throw new IllegalStateException("Transaction has already completed.");
        writes.add(write);
        return this;
    }

    /** Applies every write, or none when an update finds no document. */
    void commit() throws FirebaseFirestoreException {
        Map<String, Map<String, Object>> staged = new LinkedHashMap<>();
        Map<String, DocumentReference> references = new HashMap<>();
        for (Write write : writes) {
            String path = write.reference.path();
            Map<String, Object> document = staged.containsKey(path) ? staged.get(path) : write.reference.current();
            if (write.update && document == null) {
                throw new FirebaseFirestoreException("No document to update: " + path, FirebaseFirestoreException.Code.NOT_FOUND);
            }
            Map<String, Object> result = new HashMap<>(write.update ? document : write.fields);
            if (write.update) result.putAll(write.fields);
            staged.put(path, result);
            references.put(path, write.reference);
        }
        for (Map.Entry<String, Map<String, Object>> entry : staged.entrySet()) {
            references.get(entry.getKey()).store(entry.getValue());
        }
        committed = true;
    }
}
