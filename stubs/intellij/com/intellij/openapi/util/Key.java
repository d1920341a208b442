// Stand-in for the IntelliJ Platform: Key (typed key for user data), written from the plug-in's call sites.
package com.intellij.openapi.util;

public class Key<T> {
    private final String name;

    public Key(String name) {
        this.name = name;
    }

    public static <T> Key<T> create(String name) {
        return new Key<>(name);
    }

    public T get(UserDataHolder holder) {
        return holder == null ? null : holder.getUserData(this);
    }

    public T get(UserDataHolder holder, T defaultValue) {
        T t = get(holder);
        return t == null ? defaultValue : t;
    }

    public void set(UserDataHolder holder, T value) {
        if (holder != null) holder.putUserData(this, value);
    }

    @Override
    public String toString() {
        return name;
    }
}
