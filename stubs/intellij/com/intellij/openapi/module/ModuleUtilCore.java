// Stand-in for the IntelliJ Platform: ModuleUtilCore, written from the plug-in's call sites.
package com.intellij.openapi.module;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;

public class ModuleUtilCore {
    public static Module findModuleForFile(VirtualFile file, Project project) {
        if (file == null || project == null) return null;
        return ProjectFileIndex.getInstance(project).getModuleForFile(file);
    }

    public static Module findModuleForFile(PsiFile file) {
        if (file == null) return null;
        return findModuleForFile(file.getVirtualFile(), file.getProject());
    }
}
