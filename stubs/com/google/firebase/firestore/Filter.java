// Stand-in for Firebase Firestore (client and server together, in process): a filter on one field.
package com.google.firebase.firestore;

public class Filter {
    final String field;
    final Object value;

    private Filter(String field, Object value) {
        this.field = field;
        this.value = value;
    }

    public static Filter equalTo(String field, Object value) {
        return new Filter(field, value);
    }
}
