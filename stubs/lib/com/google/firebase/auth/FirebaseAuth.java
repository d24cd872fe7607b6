// Stand-in for firebase-auth (no registry serves it): a plain sign-in without a server; a custom token names its user in the "uid" claim of its payload.
package com.google.firebase.auth;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.nio.charset.StandardCharsets;
import java.util.IdentityHashMap;
import java.util.Map;

import org.json.JSONObject;

public class FirebaseAuth {
    private static final Map<FirebaseApp, FirebaseAuth> instances = new IdentityHashMap<>();
    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance(FirebaseApp app) {
        FirebaseAuth auth = instances.get(app);
        if (auth == null) {
            auth = new FirebaseAuth();
            instances.put(app, auth);
        }
        return auth;
    }

    /** A token that is not header.payload.signature with a "uid" in its payload fails the task. */
    public synchronized Task<FirebaseUser> signInWithCustomToken(String token) {
        try {
            String payload = new String(Base64.decode(token.split("\\.")[1], Base64.URL_SAFE), StandardCharsets.UTF_8);
            currentUser = new FirebaseUser(new JSONObject(payload).getString("uid"));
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
    }
}
