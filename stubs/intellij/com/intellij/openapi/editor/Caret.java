// Stand-in for the IntelliJ Platform: the caret of an editor, written from the plug-in's call sites.
package com.intellij.openapi.editor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Caret {
    Editor getEditor();

    int getOffset();

    void moveToOffset(int offset);

    void moveToLogicalPosition(LogicalPosition pos);

    LogicalPosition getLogicalPosition();

    boolean hasSelection();

    int getSelectionStart();

    int getSelectionEnd();

    String getSelectedText();

    void setSelection(int startOffset, int endOffset);

    void removeSelection();

    boolean isValid();
}
