// Stand-in for Firebase Firestore (client and server together, in process): a query on one collection.
// Its parts give the same result whatever order they are added in.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {
    final FirebaseFirestore db;
    final String path;
    private List<Filter> filters = new ArrayList<>();
    private String orderField;
    private Direction direction = Direction.ASCENDING;
    private Object[] cursor;
    private long limit = Long.MAX_VALUE;

    Query(FirebaseFirestore db, String path) {
        this.db = db;
        this.path = path;
    }

    public enum Direction {
        ASCENDING,
        DESCENDING
    }

    private Query copy() {
        Query query = new Query(db, path);
        query.filters = new ArrayList<>(filters);
        query.orderField = orderField;
        query.direction = direction;
        query.cursor = cursor;
        query.limit = limit;
        return query;
    }

    public Query where(Filter filter) {
        Query query = copy();
        query.filters.add(filter);
        return query;
    }

    /** Documents without the field are left out. */
    public Query orderBy(String field, Direction direction) {
        Query query = copy();
        query.orderField = field;
        query.direction = direction;
        return query;
    }

    /** Starts after the given value of the order field (of the id, without an order). */
    public Query startAfter(Object... values) {
        Query query = copy();
        query.cursor = values;
        return query;
    }

    /**
     * Any value is taken; Firestore throws here for a limit that is not positive, while here zero
     * gives no rows and a negative one fails in run.
     */
    public Query limit(long limit) {
        Query query = copy();
        query.limit = limit;
        return query;
    }

    public Task<QuerySnapshot> get() {
        List<DocumentSnapshot> rows = run();
        return Tasks.forResult(new QuerySnapshot(rows, changes(Collections.emptyList(), rows)));
    }

    public ListenerRegistration addSnapshotListener(MetadataChanges changes, EventListener<QuerySnapshot> listener) {
        List<DocumentSnapshot> last = new ArrayList<>();
        boolean[] first = {true};
        return db.listen(() -> {
            List<DocumentSnapshot> rows = run();
            List<DocumentChange> news = changes(last, rows);
            if (!first[0] && news.isEmpty()) return;
            first[0] = false;
            last.clear();
            last.addAll(rows);
            listener.onEvent(new QuerySnapshot(rows, news), null);
        });
    }

    List<DocumentSnapshot> run() {
        List<DocumentSnapshot> rows = new ArrayList<>();
        for (DocumentSnapshot doc : db.documentsIn(path)) {
            boolean match = orderField == null || doc.data.containsKey(orderField);
            // A missing field reads as null here, so equalTo(field, null) matches it; Firestore
            // leaves documents without the field out of any filter on it.
            for (Filter filter : filters) match &= equal(doc.data.get(filter.field), filter.value);
            if (match) rows.add(doc);
        }
        Comparator<DocumentSnapshot> order = (a, b) -> compare(key(a), key(b));
        order = order.thenComparing(DocumentSnapshot::getId);
        if (direction == Direction.DESCENDING) order = order.reversed();
        rows.sort(order);
        if (cursor != null && cursor.length > 0) {
            int sign = direction == Direction.DESCENDING ? -1 : 1;
            rows.removeIf(doc -> sign * compare(key(doc), cursor[0]) <= 0);
        }
        return new ArrayList<>(rows.subList(0, (int) Math.min(limit, rows.size())));
    }

    private Object key(DocumentSnapshot doc) {
        return orderField == null ? doc.getId() : doc.data.get(orderField);
    }

    /** Removals (new index -1) first, then each document that entered, moved or changed. */
    private static List<DocumentChange> changes(List<DocumentSnapshot> before, List<DocumentSnapshot> now) {
        Map<String, Integer> oldIndex = new HashMap<>();
        for (int i = 0; i < before.size(); i++) oldIndex.put(before.get(i).getId(), i);
        Map<String, DocumentSnapshot> stay = new HashMap<>();
        for (DocumentSnapshot doc : now) stay.put(doc.getId(), doc);
        List<DocumentChange> changes = new ArrayList<>();
        for (DocumentSnapshot doc : before) {
            if (!stay.containsKey(doc.getId())) changes.add(new DocumentChange(doc, -1));
        }
        for (int i = 0; i < now.size(); i++) {
            Integer was = oldIndex.get(now.get(i).getId());
            if (was == null || was != i || !Objects.equals(before.get(was).data, now.get(i).data)) {
                changes.add(new DocumentChange(now.get(i), i));
            }
        }
        return changes;
    }

    /** Numbers are equal by value, whatever their boxed type. */
    private static boolean equal(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) return compare(a, b) == 0;
        return Objects.equals(a, b);
    }

    /** Firestore's order of types (null, booleans, numbers, text, others), then by value. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        int byType = Integer.compare(rank(a), rank(b));
        // Other types compare equal among themselves and after text; Firestore orders them by
        // value, timestamps before text.
        if (byType != 0 || rank(a) == 0 || rank(a) == 4) return byType;
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        return ((Comparable) a).compareTo(b);
    }

    private static int rank(Object value) {
        if (value == null) return 0;
        if (value instanceof Boolean) return 1;
        if (value instanceof Number) return 2;
        return value instanceof String ? 3 : 4;
    }
}
