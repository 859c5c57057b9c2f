// Stand-in for Firebase Firestore (client and server together, in process): whether listeners hear of metadata-only changes.
package com.google.firebase.firestore;

public enum MetadataChanges {
    EXCLUDE,
    INCLUDE
}
