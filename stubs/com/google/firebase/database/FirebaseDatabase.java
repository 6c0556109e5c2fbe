package com.google.firebase.database;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.ToNumberPolicy;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Realtime Database (not served here): an in-memory JSON tree in place of the
 * server, filled from the JSON export that the system property firebase.data names. Whole numbers
 * read back as Long. Listeners are called at once, in the order they were added.
 */
public class FirebaseDatabase {

    static final Gson gson = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
    private static FirebaseDatabase instance;

    /** The root is its child "": a path is "" and "/key" for each level. */
    final JsonObject tree = new JsonObject();
    final Map<ValueEventListener, String> listeners = new LinkedHashMap<>();

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
            String file = System.getProperty("firebase.data");
            if (file != null)
                try (Reader reader = new FileReader(file)) {
                    instance.tree.add("", JsonParser.parseReader(reader));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
        }
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path.isEmpty() ? "" : "/" + path);
    }

    JsonElement get(String path) {
        JsonElement node = tree;
        for (String key : path.split("/", -1))
            node = node instanceof JsonObject ? ((JsonObject) node).get(key) : null;
        return node;
    }

    /** Writes the node (null removes it) and calls the listeners at, above or under it. */
    void set(String path, Object value) {
        String[] keys = path.split("/", -1);
        JsonObject parent = tree;
        for (int i = 0; i < keys.length - 1; parent = parent.getAsJsonObject(keys[i++]))
            if (!(parent.get(keys[i]) instanceof JsonObject))
                parent.add(keys[i], new JsonObject());
        if (value == null)
            parent.remove(keys[keys.length - 1]);
        else
            parent.add(keys[keys.length - 1], gson.toJsonTree(value));
        // Listeners run before set returns; Firebase instead raises these events later on the main
        // thread.
        for (Map.Entry<ValueEventListener, String> listener : new ArrayList<>(listeners.entrySet()))
            if ((path + "/").startsWith(listener.getValue() + "/") || (listener.getValue() + "/").startsWith(path + "/"))
                listener.getKey().onDataChange(new DataSnapshot(get(listener.getValue())));
    }
}
