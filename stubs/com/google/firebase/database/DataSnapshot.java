// Stand-in for Firebase Realtime Database (client and server together, in process): a node's value at one time.
package com.google.firebase.database;

public class DataSnapshot {
    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
