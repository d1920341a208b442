// Stand-in for the IntelliJ Platform: ProjectCoreUtil, written from the plug-in's call sites.
package com.intellij.openapi.project;

import com.intellij.openapi.vfs.VirtualFile;

public final class ProjectCoreUtil {
    private ProjectCoreUtil() {
    }

    /** True for files inside a .idea folder and for .ipr/.iws/.iml project files. */
    public static boolean isProjectOrWorkspaceFile(VirtualFile file) {
        if (file == null) return false;
        String path = file.getPath();
        String name = file.getName();
        return path.contains("/" + Project.DIRECTORY_STORE_FOLDER + "/") || path.endsWith("/" + Project.DIRECTORY_STORE_FOLDER)
            || name.endsWith(".ipr") || name.endsWith(".iws");
    }
}
