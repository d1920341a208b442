// Stand-in for the IntelliJ Platform: a change of an editor's selection, written from the plug-in's call sites.
package com.intellij.openapi.editor.event;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.TextRange;
import org.jetbrains.annotations.NotNull;

import java.util.EventObject;

public class SelectionEvent extends EventObject {
    private final TextRange oldRange;
    private final TextRange newRange;

    public SelectionEvent(Editor editor, int oldSelectionStart, int oldSelectionEnd, int newSelectionStart, int newSelectionEnd) {
        super(editor);
        this.oldRange = new TextRange(oldSelectionStart, oldSelectionEnd);
        this.newRange = new TextRange(newSelectionStart, newSelectionEnd);
    }

    public Editor getEditor() {
        return (Editor) getSource();
    }

    public TextRange getNewRange() {
        return newRange;
    }
}
