// Stand-in for Firebase Firestore (client and server together, in process): where a snapshot came from.
package com.google.firebase.firestore;

public class SnapshotMetadata {
    public boolean isFromCache() {
        return false;
    }
}
