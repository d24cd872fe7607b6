// Stand-in for firebase-database (no registry serves it): a path in the tree of FirebaseDatabase; results are delivered on the main thread.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DatabaseReference {
    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    private final FirebaseDatabase db;
    private final List<String> path;

    DatabaseReference(FirebaseDatabase db, List<String> path) {
        this.db = db;
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        childPath.addAll(Arrays.asList(pathString.split("/")));
        return new DatabaseReference(db, childPath);
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        try {
            final DataSnapshot snapshot = new DataSnapshot(path.isEmpty() ? null : path.get(path.size() - 1), db.read(path));
            new Handler(Looper.getMainLooper()).post(() -> listener.onDataChange(snapshot));
        } catch (Exception e) {
            final DatabaseError error = new DatabaseError(e.toString());
            new Handler(Looper.getMainLooper()).post(() -> listener.onCancelled(error));
        }
    }

    public Task<Void> setValue(Object value) {
        try {
            db.write(path, value);
            return Tasks.forResult(null);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    public void removeValue(final CompletionListener listener) {
        Exception failure = removeValue().getException();
        final DatabaseError error = failure == null ? null : new DatabaseError(failure.toString());
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(error, this));
    }

    @Override
    public String toString() {
        return db.url + "/" + TextUtils.join("/", path);
    }
}
