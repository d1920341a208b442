// Stand-in for the IntelliJ Platform: SimplePersistentStateComponent (holds a BaseState, kept by the host), written from the plug-in's call sites.
package com.intellij.openapi.components;

public abstract class SimplePersistentStateComponent<T extends BaseState> implements PersistentStateComponent<T> {
    private volatile T state;

    protected SimplePersistentStateComponent(T initialState) {
        this.state = initialState;
    }

    @Override
    public final T getState() {
        return state;
    }

    @Override
    public void loadState(T state) {
        this.state = state;
    }
}
