// Stand-in for the IntelliJ Platform: a listener of editors created and released, written from the plug-in's call sites.
package com.intellij.openapi.editor.event;

import org.jetbrains.annotations.NotNull;

import java.util.EventListener;

public interface EditorFactoryListener extends EventListener {
    default void editorCreated(EditorFactoryEvent event) {
    }

    default void editorReleased(EditorFactoryEvent event) {
    }
}
