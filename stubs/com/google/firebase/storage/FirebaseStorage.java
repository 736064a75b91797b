/*
 * Stand-in for Firebase Storage, which no registry here serves. Each bucket, named by its URL,
 * is a store of objects kept in this process; uploads, reads and deletes work on it as the
 * cloud bucket would, and report through the served play-services-tasks Task.
 */
package com.google.firebase.storage;

import java.util.HashMap;
import java.util.Map;

public final class FirebaseStorage {
    private static final Map<String, FirebaseStorage> buckets = new HashMap<>();

    private final String url;
    private final Map<String, byte[]> objects = new HashMap<>();

    private FirebaseStorage(String url) {
        this.url = url;
    }

    public static synchronized FirebaseStorage getInstance(String url) {
        FirebaseStorage storage = buckets.get(url);
        if (storage == null) {
            storage = new FirebaseStorage(url);
            buckets.put(url, storage);
        }
        return storage;
    }

    public StorageReference getReference(String path) {
        return new StorageReference(this, path);
    }

    String getUrl() {
        return url;
    }

    synchronized void put(String path, byte[] bytes) {
        objects.put(path, bytes);
    }

    synchronized byte[] get(String path) {
        return objects.get(path);
    }

    synchronized boolean remove(String path) {
        return objects.remove(path) != null;
    }
}
