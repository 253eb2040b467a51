// Stand-in for Firestore's DocumentSnapshot (see FirebaseFirestore): a copy of one document's fields
// as they were when read.
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {
    private final DocumentReference reference;
    private final Map<String, Object> fields;

    DocumentSnapshot(DocumentReference reference, Map<String, Object> fields) {
        this.reference = reference;
        this.fields = fields;
    }

    public String getId() {
        return reference.getId();
    }

    public boolean exists() {
        return fields != null;
    }

    /** The fields (a copy), or null when the document does not exist. */
    public Map<String, Object> getData() {
        return fields == null ? null : DocumentReference.fieldsOf(fields);
    }

    public Object get(String field) {
        return fields == null ? null : FirebaseFirestore.toStored(fields.get(field));
    }

    public Long getLong(String field) {
        Number number = (Number) get(field);
        return number == null ? null : number.longValue();
    }

    Object value(String field) {
        return fields == null ? null : fields.get(field);
    }
}
