// Stand-in for the IntelliJ Platform: a listener of caret moves, written from the plug-in's call sites.
package com.intellij.openapi.editor.event;

import java.util.EventListener;

public interface CaretListener extends EventListener {
    default void caretPositionChanged(CaretEvent event) {
    }
}
