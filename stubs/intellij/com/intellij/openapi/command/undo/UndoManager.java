// Stand-in for the IntelliJ Platform: UndoManager, written from the plug-in's call sites.
package com.intellij.openapi.command.undo;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.project.Project;

/**
 * Keeps only the editor undo and redo calls of the platform's much larger UndoManager.
 */
public abstract class UndoManager {
    public static UndoManager getInstance(Project project) {
        return project.getService(UndoManager.class);
    }

    public static UndoManager getGlobalInstance() {
        return ApplicationManager.getApplication().getService(UndoManager.class);
    }

    public abstract boolean isUndoAvailable(FileEditor editor);

    public abstract boolean isRedoAvailable(FileEditor editor);

    public abstract void undo(FileEditor editor);

    public abstract void redo(FileEditor editor);
}
