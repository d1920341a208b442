// Stand-in for the IntelliJ Platform: a listener of selection changes, written from the plug-in's call sites.
package com.intellij.openapi.editor.event;

import org.jetbrains.annotations.NotNull;

import java.util.EventListener;

public interface SelectionListener extends EventListener {
    default void selectionChanged(SelectionEvent e) {
    }
}
