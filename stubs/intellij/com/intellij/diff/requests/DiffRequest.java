// Stand-in for the IntelliJ Platform: a request to show a diff, carrying user data, written from the plug-in's call sites.
package com.intellij.diff.requests;

import com.intellij.openapi.util.Key;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class DiffRequest {
    private final Map<Key<?>, Object> userData = new ConcurrentHashMap<>();

    public abstract String getTitle();

    @SuppressWarnings("unchecked")
    public <T> T getUserData(Key<T> key) { return (T) userData.get(key); }

    public <T> void putUserData(Key<T> key, T value) {
        if (value == null) userData.remove(key);
        else userData.put(key, value);
    }
}
