// Stand-in for firebase-auth (no registry serves it): a plain sign-in without a server; a custom token names its user in the "uid" claim of its payload. The signed-in user of each app (by name) is kept in <firebase.stub.dir>/auth/ (system property; default the app's files dir/firebase), so it outlives a restart; sign-out forgets it.
package com.google.firebase.auth;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.IdentityHashMap;
import java.util.Map;

import org.json.JSONObject;

public class FirebaseAuth {
    private static final Map<FirebaseApp, FirebaseAuth> instances = new IdentityHashMap<>();
    private final File store;
    private FirebaseUser currentUser;

    private FirebaseAuth(File store) {
        this.store = store;
        try {
            if (store.isFile()) currentUser = new FirebaseUser(new String(Files.readAllBytes(store.toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            // an unreadable store: nobody is signed in
        }
    }

    public static synchronized FirebaseAuth getInstance(FirebaseApp app) {
        FirebaseAuth auth = instances.get(app);
        if (auth == null) {
            String dir = System.getProperty("firebase.stub.dir");
            File folder = new File(dir != null ? new File(dir) : new File(app.getApplicationContext().getFilesDir(), "firebase"), "auth");
            auth = new FirebaseAuth(new File(folder, app.getName().replaceAll("[^A-Za-z0-9]+", "_")));
            instances.put(app, auth);
        }
        return auth;
    }

    /** A token that is not header.payload.signature with a "uid" in its payload fails the task. */
    public synchronized Task<FirebaseUser> signInWithCustomToken(String token) {
        try {
            String payload = new String(Base64.decode(token.split("\\.")[1], Base64.URL_SAFE), StandardCharsets.UTF_8);
            String uid = new JSONObject(payload).getString("uid");
            store.getParentFile().mkdirs();
            Files.write(store.toPath(), uid.getBytes(StandardCharsets.UTF_8));
            currentUser = new FirebaseUser(uid);
            return Tasks.forResult(currentUser);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized void signOut() {
        currentUser = null;
        store.delete();
    }
}
