// Stand-in for the IntelliJ Platform: a saved caret position and selection, written from the plug-in's call sites.
package com.intellij.openapi.editor;

import org.jetbrains.annotations.Nullable;

public final class CaretState {
    private final LogicalPosition caretPosition;
    private final LogicalPosition selectionStart;
    private final LogicalPosition selectionEnd;

    public CaretState(LogicalPosition position, LogicalPosition start, LogicalPosition end) {
        this.caretPosition = position;
        this.selectionStart = start;
        this.selectionEnd = end;
    }

    public LogicalPosition getCaretPosition() {
        return caretPosition;
    }

    public LogicalPosition getSelectionStart() {
        return selectionStart;
    }

    public LogicalPosition getSelectionEnd() {
        return selectionEnd;
    }
}
