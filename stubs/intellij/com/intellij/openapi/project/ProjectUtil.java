// Stand-in for the IntelliJ Platform: ProjectUtil (finds projects by folder), written from the plug-in's call sites.
package com.intellij.openapi.project;

import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

public final class ProjectUtil {
    private ProjectUtil() {
    }

    public static VirtualFile guessProjectDir(Project project) {
        if (project == null || project.isDefault() || project.getBasePath() == null) return null;
        return LocalFileSystem.getInstance().findFileByPath(project.getBasePath());
    }

    /** The open project with the longest folder path that contains the file. */
    public static Project guessProjectForFile(VirtualFile file) {
        if (file == null) return null;
        String path = file.getPath();
        Project best = null;
        int bestLength = -1;
        for (Project p : ProjectManager.getInstance().getOpenProjects()) {
            String base = p.getBasePath();
            if (base == null) continue;
            if ((path.equals(base) || path.startsWith(base.endsWith("/") ? base : base + "/")) && base.length() > bestLength) {
                best = p;
                bestLength = base.length();
            }
        }
        return best;
    }

    public static Project guessProjectForContentFile(VirtualFile file) {
        if (file == null || ProjectCoreUtil.isProjectOrWorkspaceFile(file)) return null;
        return guessProjectForFile(file);
    }
}
