package com.google.firebase.database;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/** Stand-in for Firebase Realtime Database's snapshot (see FirebaseDatabase); children in key order. */
public class DataSnapshot {

    private final JsonElement value;

    DataSnapshot(JsonElement value) {
        this.value = value;
    }

    public boolean exists() {
        return value != null;
    }

    public Object getValue() {
        return FirebaseDatabase.gson.fromJson(value, Object.class);
    }

    public <T> T getValue(Class<T> valueType) {
        return FirebaseDatabase.gson.fromJson(value, valueType);
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        // This stub uses plain string key order; Firebase sorts keys that parse as 32-bit integers
        // first, numerically.
        if (value != null && value.isJsonObject())
            for (JsonElement child : new TreeMap<>(value.getAsJsonObject().asMap()).values())
                children.add(new DataSnapshot(child));
        return children;
    }
}
