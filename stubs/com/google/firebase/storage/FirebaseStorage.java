// Stand-in for Cloud Storage for Firebase (firebase-storage), which no registry serves here. The
// bucket is a folder on this machine, firebase-storage/ under the app's files dir; uploads are
// copied into it and their download URL is the file:// Uri of the copy.
package com.google.firebase.storage;

import com.google.firebase.FirebaseApp;

import java.io.File;

public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    private FirebaseStorage() {
    }

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }

    static File bucket() {
        return new File(FirebaseApp.getInstance().getApplicationContext().getFilesDir(), "firebase-storage");
    }
}
