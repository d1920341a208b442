// Stand-in for the IntelliJ Platform: maps documents to PSI files of a project, written from the plug-in's call sites.
package com.intellij.psi;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Map;
import java.util.WeakHashMap;

public class PsiDocumentManager {
    private static final Map<Project, PsiDocumentManager> INSTANCES = new WeakHashMap<>();

    private final Project project;

    protected PsiDocumentManager(Project project) {
        this.project = project;
    }

    public static synchronized PsiDocumentManager getInstance(Project project) {
        return INSTANCES.computeIfAbsent(project, PsiDocumentManager::new);
    }

    public PsiFile getPsiFile(Document document) {
        VirtualFile file = FileDocumentManager.getInstance().getFile(document);
        return file == null ? null : PsiManager.getInstance(project).findFile(file);
    }

    public Document getDocument(PsiFile file) {
        return file.getViewProvider().getDocument();
    }

    /**
     * Unlike the platform, whose cached lookup gives null when no document is loaded, this stub
     * simply delegates to getDocument.
     */
    public Document getCachedDocument(PsiFile file) {
        return getDocument(file);
    }

}
