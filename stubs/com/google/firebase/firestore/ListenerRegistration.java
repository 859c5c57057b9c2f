// Stand-in for Firebase Firestore (client and server together, in process): ends a snapshot listener.
package com.google.firebase.firestore;

public interface ListenerRegistration {
    void remove();
}
