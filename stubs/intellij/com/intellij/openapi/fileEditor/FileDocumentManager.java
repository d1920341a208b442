// Stand-in for the IntelliJ Platform: maps files to their documents, loads and saves them, written from the plug-in's call sites.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.impl.FileDocumentManagerImpl;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.FileViewProvider;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class FileDocumentManager {
    /**
     * Gives one fixed instance held in a static field, not the application's service as the
     * platform does, so it cannot be replaced per application.
     */
    public static FileDocumentManager getInstance() {
        return FileDocumentManagerImpl.INSTANCE;
    }

    public abstract Document getDocument(VirtualFile file);

    public abstract Document getCachedDocument(VirtualFile file);

    public abstract VirtualFile getFile(Document document);

    public abstract void saveDocument(Document document);

    public abstract void saveAllDocuments();

    public abstract boolean isDocumentUnsaved(Document document);

    public abstract boolean isFileModified(VirtualFile file);

    public abstract Document [] getUnsavedDocuments();

    public abstract void reloadFromDisk(Document document);

    public abstract FileViewProvider findCachedPsiInAnyProject(VirtualFile file);
}
