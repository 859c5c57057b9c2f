// Stand-in for Firebase Firestore (client and server together, in process): a collection: a query over its documents that also makes new ids.
package com.google.firebase.firestore;

import java.util.UUID;

public class CollectionReference extends Query {
    CollectionReference(FirebaseFirestore db, String path) {
        super(db, path);
    }

    public DocumentReference document() {
        return new DocumentReference(db, path + "/" + UUID.randomUUID().toString().substring(0, 20));
    }
}
