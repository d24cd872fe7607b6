// Stand-in for firebase-database (no registry serves it): one JSON tree per database URL (or project id), kept in <firebase.stub.dir>/database/ (system property; default the app's files dir/firebase).
package com.google.firebase.database;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseDatabase {
    private static final Map<String, FirebaseDatabase> instances = new HashMap<>();
    final String url;
    private final File file;
    private JSONObject root;

    private FirebaseDatabase(String url, File file) {
        this.url = url;
        this.file = file;
    }

    public static synchronized FirebaseDatabase getInstance(FirebaseApp app) {
        FirebaseOptions options = app.getOptions();
        String url = options.getDatabaseUrl() != null ? options.getDatabaseUrl() : options.getProjectId();
        String dir = System.getProperty("firebase.stub.dir");
        File folder = new File(dir != null ? new File(dir) : new File(app.getApplicationContext().getFilesDir(), "firebase"), "database");
        File file = new File(folder, url.replaceAll("[^A-Za-z0-9]+", "_") + ".json");
        FirebaseDatabase db = instances.get(file.getPath());
        if (db == null) {
            db = new FirebaseDatabase(url, file);
            instances.put(file.getPath(), db);
        }
        return db;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<String>());
    }

    private JSONObject root() throws IOException, JSONException {
        if (root == null) {
            root = file.exists() ? new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)) : new JSONObject();
        }
        return root;
    }

    /** The node at path: a JSONObject, a value, or null when there is none. */
    synchronized Object read(List<String> path) throws IOException, JSONException {
        Object node = root();
        for (String key : path) {
            node = node instanceof JSONObject ? ((JSONObject) node).opt(key) : null;
        }
        return node;
    }

    /** Replaces the node at path; null removes it. */
    synchronized void write(List<String> path, Object value) throws IOException, JSONException {
        JSONObject parent = root();
        if (path.isEmpty()) {
            root = value == null ? new JSONObject() : (JSONObject) toJson(value);
        } else {
            for (String key : path.subList(0, path.size() - 1)) {
                if (!(parent.opt(key) instanceof JSONObject)) parent.put(key, new JSONObject());
                parent = parent.getJSONObject(key);
            }
            String last = path.get(path.size() - 1);
            if (value == null) parent.remove(last);
            else parent.put(last, toJson(value));
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(root.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Maps, strings, numbers and booleans are stored as they are; other objects by their public fields. */
    private static Object toJson(Object value) throws JSONException {
        if (value instanceof String || value instanceof Number || value instanceof Boolean) return value;
        JSONObject json = new JSONObject();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (entry.getValue() != null) json.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
            }
            return json;
        }
        for (Field field : value.getClass().getFields()) {
            if (Modifier.isStatic(field.getModifiers())) continue;
            try {
                Object fieldValue = field.get(value);
                if (fieldValue != null) json.put(field.getName(), toJson(fieldValue));
            } catch (IllegalAccessException e) {
                throw new JSONException(e.toString());
            }
        }
        return json;
    }
}
