// Stand-in for the IntelliJ Platform: UserDataHolderEx, written from the plug-in's call sites.
package com.intellij.openapi.util;

public interface UserDataHolderEx extends UserDataHolder {
    <T> T putUserDataIfAbsent(Key<T> key, T value);

    <T> boolean replace(Key<T> key, T oldValue, T newValue);
}
