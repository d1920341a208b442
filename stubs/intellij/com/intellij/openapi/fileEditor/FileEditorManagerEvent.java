// Stand-in for the IntelliJ Platform: a change of the selected editor tab, written from the plug-in's call sites.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.EventObject;

public class FileEditorManagerEvent extends EventObject {
    /**
     * The old file and editor are stored but have no getters here, unlike the platform's event,
     * which offers getOldFile and getOldEditor.
     */
    private final VirtualFile oldFile;
    private final FileEditor oldEditor;
    private final VirtualFile newFile;
    private final FileEditor newEditor;

    public FileEditorManagerEvent(FileEditorManager source, VirtualFile oldFile, FileEditor oldEditor,
                                  VirtualFile newFile, FileEditor newEditor) {
        super(source);
        this.oldFile = oldFile;
        this.oldEditor = oldEditor;
        this.newFile = newFile;
        this.newEditor = newEditor;
    }

    public FileEditorManager getManager() {
        return (FileEditorManager) getSource();
    }

    public VirtualFile getNewFile() {
        return newFile;
    }

    public FileEditor getNewEditor() {
        return newEditor;
    }
}
