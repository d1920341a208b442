package com.github.cyvotia.editor;

import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;

import org.jetbrains.annotations.NotNull;

/**
 * Every document edit goes to the editor manager, which updates or drops the suggestion shown in
 * the selected editor and asks for a new one (registered as editorFactoryDocumentListener).
 */
public class CopilotEditorDocumentListener implements DocumentListener {
    @Override
    public void documentChanged(@NotNull DocumentEvent event) {
        CopilotEditorManager.getInstance().documentChanged(event);
    }
}
