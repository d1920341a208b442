/*
 * Forwards editor tab selection changes in one project to OpenCopilotToolWindowFactory, passing
 * the selected text editor's underlying Editor, or null when the newly selected editor is not a
 * text editor.
 */
package com.github.cyvotia.toolWindow;

import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManagerEvent;
import com.intellij.openapi.fileEditor.FileEditorManagerListener;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public class OpenCopilotEditorManagerListener implements FileEditorManagerListener {

    /**
     * The project given at construction is passed along with every selection change.
     */
    private final Project project;

    public OpenCopilotEditorManagerListener(@NotNull Project project) {
        this.project = project;
    }

    @Override
    public void selectionChanged(@NotNull FileEditorManagerEvent event) {
        FileEditor newEditor = event.getNewEditor();
        // instanceof is also false for a null new editor, so closing the last tab reports null,
        // just as a non-text editor does.
        if (newEditor instanceof TextEditor) {
            var editor = ((TextEditor) newEditor).getEditor();
            OpenCopilotToolWindowFactory.editorSelectionChanged(project, editor);
        } else {
            OpenCopilotToolWindowFactory.editorSelectionChanged(project, null);
        }
    }
}
