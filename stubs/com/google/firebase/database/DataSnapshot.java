// Stand-in for the Realtime Database's DataSnapshot (see FirebaseDatabase): a copy of the value at
// one location when it was read.
package com.google.firebase.database;

public class DataSnapshot {
    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    public boolean exists() {
        return value != null;
    }

    public <T> T getValue(Class<T> valueType) {
        return FirebaseDatabase.fromPlain(FirebaseDatabase.toPlain(value), valueType);
    }
}
