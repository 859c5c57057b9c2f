// Stand-in for Firebase Firestore (client and server together, in process): a listener of snapshots.
package com.google.firebase.firestore;

public interface EventListener<T> {
    void onEvent(T value, FirebaseFirestoreException error);
}
