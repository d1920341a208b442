// Stand-in for the IntelliJ Platform: the view provider of one file, written from the plug-in's call sites.
package com.intellij.psi.impl;

import com.intellij.lang.Language;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FileViewProviderImpl implements FileViewProvider {
    private final PsiManager manager;
    private final VirtualFile file;
    private volatile PsiPlainFileImpl psi;

    FileViewProviderImpl(PsiManager manager, VirtualFile file) {
        this.manager = manager;
        this.file = file;
    }

    @Override
    public PsiManager getManager() {
        return manager;
    }

    @Override
    public Document getDocument() {
        return FileDocumentManager.getInstance().getDocument(file);
    }

    @Override
    public VirtualFile getVirtualFile() {
        return file;
    }

    @Override
    public Language getBaseLanguage() {
        return getPsi0().getLanguage();
    }

    @Override
    public PsiFile getPsi(Language target) {
        // Ignores the target language and returns the one PSI file, whereas the platform's
        // single-root provider gives null for any language but its base one.
        return getPsi0();
    }

    synchronized PsiPlainFileImpl getPsi0() {
        if (psi == null) psi = file.getName().endsWith(".java") ? new PsiJavaFileImpl(manager, this) : new PsiPlainFileImpl(manager, this);
        return psi;
    }
}
