// Stand-in for the IntelliJ Platform: finds the editor showing a PSI element, written from the plug-in's call sites.
package com.intellij.psi.util;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PsiEditorUtil {
    private PsiEditorUtil() {
    }

    public static Editor findEditor(PsiElement element) {
        PsiFile file = element.getContainingFile();
        if (file == null) return null;
        VirtualFile virtualFile = file.getVirtualFile();
        Editor selected = FileEditorManager.getInstance(element.getProject()).getSelectedTextEditor();
        if (selected != null && virtualFile != null && virtualFile.equals(selected.getVirtualFile())) return selected;
        Document document = file.getViewProvider().getDocument();
        if (document == null) return null;
        Editor[] editors = EditorFactory.getInstance().getEditors(document, element.getProject());
        return editors.length > 0 ? editors[0] : null;
    }
}
