// Stand-in for Firestore's QueryDocumentSnapshot (see FirebaseFirestore): a snapshot of a document
// that a query found, so it always exists and getData() is never null.
package com.google.firebase.firestore;

import java.util.Map;

public class QueryDocumentSnapshot extends DocumentSnapshot {
    QueryDocumentSnapshot(DocumentReference reference, Map<String, Object> fields) {
        super(reference, fields);
    }
}
