// Stand-in for Firebase Firestore (client and server together, in process): special values for writes.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class FieldValue {
    private final List<Object> union;

    private FieldValue(List<Object> union) {
        this.union = union;
    }

    /** Adds each element that the stored list does not hold yet. */
    public static FieldValue arrayUnion(Object... elements) {
        return new FieldValue(Arrays.asList(elements));
    }

    Object applyTo(Object stored) {
        List<Object> list = new ArrayList<>();
        if (stored instanceof List) list.addAll((List<?>) stored);
        for (Object element : union) {
            if (!list.contains(element)) list.add(FirebaseFirestore.copy(element));
        }
        return list;
    }
}
