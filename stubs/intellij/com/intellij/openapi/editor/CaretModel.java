// Stand-in for the IntelliJ Platform: the caret(s) of an editor, written from the plug-in's call sites.
package com.intellij.openapi.editor;

import org.jetbrains.annotations.NotNull;

import java.util.List;

public interface CaretModel {
    int getOffset();

    void moveToOffset(int offset);

    void moveToLogicalPosition(LogicalPosition pos);

    LogicalPosition getLogicalPosition();

    Caret getPrimaryCaret();

    Caret getCurrentCaret();

    List<Caret> getAllCarets();

    List<CaretState> getCaretsAndSelections();

    void addCaretListener(com.intellij.openapi.editor.event.CaretListener listener);

    void removeCaretListener(com.intellij.openapi.editor.event.CaretListener listener);

    void setCaretsAndSelections(List<? extends CaretState> caretStates);
}
