// Stand-in for the IntelliJ Platform: PersistentStateComponent (state is kept by the stand-in host in memory and in the config folder), written from the plug-in's call sites.
package com.intellij.openapi.components;

public interface PersistentStateComponent<T> {
    T getState();

    void loadState(T state);

    default void noStateLoaded() {
    }

    default void initializeComponent() {
    }
}
