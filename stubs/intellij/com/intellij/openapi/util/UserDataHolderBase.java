// Stand-in for the IntelliJ Platform: UserDataHolderBase (user data kept in a map), written from the plug-in's call sites.
package com.intellij.openapi.util;

import java.util.concurrent.ConcurrentHashMap;

public class UserDataHolderBase implements UserDataHolderEx {
    private final ConcurrentHashMap<Key<?>, Object> userData = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getUserData(Key<T> key) {
        return (T) userData.get(key);
    }

    @Override
    public <T> void putUserData(Key<T> key, T value) {
        if (value == null) userData.remove(key);
        else userData.put(key, value);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T putUserDataIfAbsent(Key<T> key, T value) {
        Object prev = userData.putIfAbsent(key, value);
        return prev == null ? value : (T) prev;
    }

    @Override
    public <T> boolean replace(Key<T> key, T oldValue, T newValue) {
        if (oldValue == null) {
            return newValue == null || userData.putIfAbsent(key, newValue) == null;
        }
        if (newValue == null) return userData.remove(key, oldValue);
        return userData.replace(key, oldValue, newValue);
    }
}
