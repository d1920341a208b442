// Stand-in for the IntelliJ Platform: Disposable, written from the plug-in's call sites.
package com.intellij.openapi;

public interface Disposable {
    void dispose();

    /** A Disposable whose dispose() does nothing unless overridden. */
    interface Default extends Disposable {
        @Override
        default void dispose() {
        }
    }

    /** Marker: called before the children are disposed. */
    interface Parent extends Disposable {
        void beforeTreeDispose();
    }
}
