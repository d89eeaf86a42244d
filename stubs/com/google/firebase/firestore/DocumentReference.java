// Stand-in for Cloud Firestore's DocumentReference (see FirebaseFirestore): get() reads one
// document; a missing one has no fields.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DocumentReference {
    private final String collection;
    private final String id;

    DocumentReference(String collection, String id) {
        this.collection = collection;
        this.id = id;
    }

    public Task<DocumentSnapshot> get() {
        try {
            return Tasks.forResult(new DocumentSnapshot(id, FirebaseFirestore.documents(collection).get(id)));
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }
}
