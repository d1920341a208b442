// Stand-in for the IntelliJ Platform: PSI helpers for editors, written from the plug-in's call sites.
package com.intellij.psi.util;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PsiUtilBase extends PsiUtilCore {
    public static PsiFile getPsiFileInEditor(Editor editor, Project project) {
        return PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
    }
}
