// Stand-in for firebase-database (no registry serves it): a read-only copy of one node of the tree.
package com.google.firebase.database;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONObject;

public class DataSnapshot {
    private final String key;
    private final Object node;

    DataSnapshot(String key, Object node) {
        this.key = key;
        this.node = node;
    }

    public String getKey() {
        return key;
    }

    /** Objects come back as HashMaps, whole numbers as Longs, as Firebase gives them. */
    public Object getValue() {
        return toJava(node);
    }

    private static Object toJava(Object node) {
        if (node instanceof Integer) return ((Integer) node).longValue();
        if (node == null || node == JSONObject.NULL) return null;
        if (!(node instanceof JSONObject)) return node;
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = ((JSONObject) node).keys(); keys.hasNext(); ) {
            String name = keys.next();
            map.put(name, toJava(((JSONObject) node).opt(name)));
        }
        return map;
    }

    /** Fills the public fields of a new T from the children of the same name. */
    public <T> T getValue(Class<T> valueType) {
        if (!(node instanceof JSONObject)) return null;
        try {
            T value = valueType.getDeclaredConstructor().newInstance();
            for (Field field : valueType.getFields()) {
                Object child = toJava(((JSONObject) node).opt(field.getName()));
                if (child == null) continue;
                if (field.getType() == String.class) field.set(value, String.valueOf(child));
                else if (field.getType() == int.class) field.setInt(value, ((Number) child).intValue());
                else if (field.getType() == long.class) field.setLong(value, ((Number) child).longValue());
                else field.set(value, child);
            }
            return value;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not map " + key + " to " + valueType.getName(), e);
        }
    }

    /** Children in key order. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (node instanceof JSONObject) {
            TreeSet<String> names = new TreeSet<>();
            ((JSONObject) node).keys().forEachRemaining(names::add);
            for (String name : names) children.add(child(name));
        }
        return children;
    }

    public boolean hasChild(String path) {
        return node instanceof JSONObject && ((JSONObject) node).has(path);
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(path, node instanceof JSONObject ? ((JSONObject) node).opt(path) : null);
    }
}
