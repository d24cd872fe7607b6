// Stand-in for firebase-storage (no registry serves it): files served from <firebase.stub.dir>/storage/<bucket url>/ (system property; default the app's files dir/firebase).
package com.google.firebase.storage;

import com.google.firebase.FirebaseApp;

import java.io.File;

public class FirebaseStorage {
    private final File root;

    private FirebaseStorage(File root) {
        this.root = root;
    }

    public static FirebaseStorage getInstance(FirebaseApp app) {
        String dir = System.getProperty("firebase.stub.dir");
        return new FirebaseStorage(new File(dir != null ? new File(dir) : new File(app.getApplicationContext().getFilesDir(), "firebase"), "storage"));
    }

    /** The bucket folder is named after the whole URL, e.g. https://localhost:18443/storage/prod -> https_localhost_18443_storage_prod. */
    public StorageReference getReferenceFromUrl(String url) {
        return new StorageReference(new File(root, url.replaceAll("[^A-Za-z0-9]+", "_")));
    }
}
