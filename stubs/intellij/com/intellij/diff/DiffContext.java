// Stand-in for the IntelliJ Platform: the context a diff viewer is shown in (project, focus, user data), written from the plug-in's call sites.
package com.intellij.diff;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class DiffContext {
    private final Map<Key<?>, Object> userData = new ConcurrentHashMap<>();

    public abstract Project getProject();

    public abstract boolean isWindowFocused();

    public abstract boolean isFocusedInWindow();

    public abstract void requestFocusInWindow();

    @SuppressWarnings("unchecked")
    public <T> T getUserData(Key<T> key) { return (T) userData.get(key); }

    public <T> void putUserData(Key<T> key, T value) {
        if (value == null) userData.remove(key);
        else userData.put(key, value);
    }
}
