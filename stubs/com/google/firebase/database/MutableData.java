// Stand-in for the Realtime Database's MutableData (see FirebaseDatabase): the value a transaction
// handler reads and replaces.
package com.google.firebase.database;

public class MutableData {
    Object value;

    MutableData(Object value) {
        this.value = value;
    }

    public <T> T getValue(Class<T> valueType) {
        return FirebaseDatabase.fromPlain(FirebaseDatabase.toPlain(value), valueType);
    }

    public void setValue(Object value) {
        this.value = FirebaseDatabase.toPlain(value);
    }
}
