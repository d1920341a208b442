// Stand-in for the IntelliJ Platform: PersistentStateComponent (state is kept in memory by the stand-in host), written from the plug-in's call sites.
package com.intellij.openapi.components;

public interface PersistentStateComponent<T> {
    T getState();

    void loadState(T state);

    default void noStateLoaded() {
    }

    default void initializeComponent() {
    }
}
