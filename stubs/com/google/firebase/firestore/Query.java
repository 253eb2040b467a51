// Stand-in for Firestore's Query (see FirebaseFirestore): equality and greater-than filters,
// ordering, a start-after cursor and a limit, evaluated over the in-memory store when get() runs.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Each builder call copies the clause list into a new Query, and get() filters, orders, skips past
 * startAfter and cuts to the limit over the stored documents. Unlike Firestore, nothing is checked
 * while a query is built, so no mix of filters and orderings is rejected.
 */
public class Query {
    public enum Direction { ASCENDING, DESCENDING }

    private static final int EQUAL = 0, GREATER = 1, ORDER = 2;

    /** A filter (value to compare with) or an ordering (value is its Direction). */
    private static final class Clause {
        final String field;
        final int kind;
        final Object value;

        Clause(String field, int kind, Object value) {
            this.field = field;
            this.kind = kind;
            this.value = value;
        }
    }

    final FirebaseFirestore firestore;
    final String path;
    private final List<Clause> clauses;
    private final long limit;
    private final DocumentSnapshot startAfter;

    Query(FirebaseFirestore firestore, String path) {
        this(firestore, path, new ArrayList<>(), -1, null);
    }

    private Query(FirebaseFirestore firestore, String path, List<Clause> clauses, long limit, DocumentSnapshot startAfter) {
        this.firestore = firestore;
        this.path = path;
        this.clauses = clauses;
        this.limit = limit;
        this.startAfter = startAfter;
    }

    private Query with(String field, int kind, Object value) {
        List<Clause> more = new ArrayList<>(clauses);
        more.add(new Clause(field, kind, value));
        return new Query(firestore, path, more, limit, startAfter);
    }

    public Query whereEqualTo(String field, Object value) {
        return with(field, EQUAL, FirebaseFirestore.toStored(value));
    }

    public Query whereGreaterThan(String field, Object value) {
        return with(field, GREATER, FirebaseFirestore.toStored(value));
    }

    public Query orderBy(String field, Direction direction) {
        return with(field, ORDER, direction);
    }

    /**
     * Here a negative limit means no limit and 0 gives no documents, while Firestore throws for
     * any limit that is not positive.
     */
    public Query limit(long limit) {
        return new Query(firestore, path, clauses, limit, startAfter);
    }

    /** Starts after the given document's position in this query's order. */
    public Query startAfter(DocumentSnapshot snapshot) {
        return new Query(firestore, path, clauses, limit, snapshot);
    }

    public Task<QuerySnapshot> get() {
        return Tasks.call(() -> new QuerySnapshot(run()));
    }

    private List<QueryDocumentSnapshot> run() {
        // As in Firestore, a range filter's field is ordered on (ascending) when no ordering names
        // it, and documents that tie are ordered by id in the direction of the last ordering.
        List<Clause> order = new ArrayList<>();
        for (Clause clause : clauses) {
            if (clause.kind == ORDER) order.add(clause);
        }
        for (Clause clause : clauses) {
            boolean ordered = false;
            for (Clause o : order) ordered |= o.field.equals(clause.field);
            if (clause.kind == GREATER && !ordered) order.add(0, new Clause(clause.field, ORDER, Direction.ASCENDING));
        }
        boolean idDescending = !order.isEmpty() && order.get(order.size() - 1).value == Direction.DESCENDING;
        Comparator<DocumentSnapshot> comparator = (a, b) -> {
            for (Clause o : order) {
                int c = FirebaseFirestore.compareValues(a.value(o.field), b.value(o.field));
                if (c != 0) return o.value == Direction.DESCENDING ? -c : c;
            }
            int c = a.getId().compareTo(b.getId());
            return idDescending ? -c : c;
        };

        List<QueryDocumentSnapshot> results = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> entry : firestore.documents(path).entrySet()) {
            if (matches(entry.getValue())) {
                DocumentReference reference = new DocumentReference(firestore, path, entry.getKey());
                results.add(new QueryDocumentSnapshot(reference, reference.current()));
            }
        }
        results.sort(comparator);
        int from = 0;
        while (startAfter != null && from < results.size() && comparator.compare(results.get(from), startAfter) <= 0) {
            from++;
        }
        int to = limit >= 0 ? (int) Math.min(results.size(), from + limit) : results.size();
        return new ArrayList<>(results.subList(from, to));
    }

    /** A document matches when it has every named field and passes every filter. */
    private boolean matches(Map<String, Object> fields) {
        for (Clause clause : clauses) {
            if (!fields.containsKey(clause.field)) return false;
            if (clause.kind == ORDER) continue;
            Object value = fields.get(clause.field);
            if (FirebaseFirestore.typeRank(value) != FirebaseFirestore.typeRank(clause.value)) return false;
            int c = FirebaseFirestore.compareValues(value, clause.value);
            if (clause.kind == EQUAL ? c != 0 : c <= 0) return false;
        }
        return true;
    }
}
