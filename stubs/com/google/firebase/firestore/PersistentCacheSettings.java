// Stand-in for Firebase Firestore (client and server together, in process): the persistent cache's settings, which the stand-in only takes.
package com.google.firebase.firestore;

public final class PersistentCacheSettings {
    private PersistentCacheSettings() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        public Builder setSizeBytes(long sizeBytes) {
            return this;
        }

        public PersistentCacheSettings build() {
            return new PersistentCacheSettings();
        }
    }
}
