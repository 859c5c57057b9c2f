// Stand-in for Firebase Firestore (client and server together, in process): a document that entered, changed in or left a query's result.
package com.google.firebase.firestore;

public class DocumentChange {
    private final DocumentSnapshot document;
    private final int newIndex;

    DocumentChange(DocumentSnapshot document, int newIndex) {
        this.document = document;
        this.newIndex = newIndex;
    }

    public DocumentSnapshot getDocument() {
        return document;
    }

    public int getNewIndex() {
        return newIndex;
    }
}
