// Stand-in for the Realtime Database's DatabaseReference (see FirebaseDatabase): one location of
// the in-memory tree, read once, written, or changed in a transaction.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DatabaseReference {
    private final FirebaseDatabase database;
    private final String[] path;

    DatabaseReference(FirebaseDatabase database, String[] path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        List<String> keys = new ArrayList<>(Arrays.asList(path));
        for (String key : pathString.split("/")) {
            if (!key.isEmpty()) keys.add(key);
        }
        return new DatabaseReference(database, keys.toArray(new String[0]));
    }

    /** Writes the value here (an object through its public fields); null removes it. */
    public Task<Void> setValue(Object value) {
        Object plain = FirebaseDatabase.toPlain(value);
        return Tasks.call(() -> {
            database.write(path, plain);
            return null;
        });
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        // onCancelled is never called here; the real database calls it when a read is refused.
        Tasks.call(() -> {
            listener.onDataChange(new DataSnapshot(database.read(path)));
            return null;
        });
    }

    /**
     * Hands the current value to the handler and stores what it returns. Everything runs on the
     * main looper, so no other write can come in between and the handler runs once.
     */
    public void runTransaction(Transaction.Handler handler) {
        Tasks.call(() -> {
            MutableData data = new MutableData(database.read(path));
            Transaction.Result result;
            try {
                result = handler.doTransaction(data);
            } catch (RuntimeException e) {
                handler.onComplete(new DatabaseError(e.toString()), false, new DataSnapshot(database.read(path)));
                return null;
            }
            database.write(path, result.data.value);
            handler.onComplete(null, true, new DataSnapshot(database.read(path)));
            return null;
        });
    }
}
