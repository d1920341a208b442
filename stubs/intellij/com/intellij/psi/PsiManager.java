// Stand-in for the IntelliJ Platform: the PSI of a project's files, written from the plug-in's call sites.
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.impl.PsiManagerImpl;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PsiManager {
    public static PsiManager getInstance(Project project) {
        return PsiManagerImpl.forProject(project);
    }

    public abstract Project getProject();

    public abstract PsiFile findFile(VirtualFile file);

    public abstract FileViewProvider findViewProvider(VirtualFile file);

    public abstract boolean isInProject(PsiElement element);
}
