// Stand-in for the IntelliJ Platform: an action offered at the caret (Alt+Enter), written from the plug-in's call sites.
package com.intellij.codeInsight.intention;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IntentionAction {
    IntentionAction[] EMPTY_ARRAY = new IntentionAction[0];

    String getText();

    String getFamilyName();

    boolean isAvailable(Project project, Editor editor, PsiFile file);

    void invoke(Project project, Editor editor, PsiFile file);

    boolean startInWriteAction();
}
