// Stand-in for Firebase Firestore (client and server together, in process): special values for writes.
package com.google.firebase.firestore;

public abstract class FieldValue {
    public static FieldValue arrayUnion(Object... elements) {
        return new FieldValue() { };
    }
}
