// Stand-in for the IntelliJ Platform: the selection of an editor, written from the plug-in's call sites.
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.event.SelectionListener;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SelectionModel {
    int getSelectionStart();

    int getSelectionEnd();

    VisualPosition getSelectionStartPosition();

    VisualPosition getSelectionEndPosition();

    String getSelectedText();

    boolean hasSelection();

    void setSelection(int startOffset, int endOffset);

    void removeSelection();

    void selectLineAtCaret();

    void addSelectionListener(SelectionListener listener);

    void removeSelectionListener(SelectionListener listener);
}
