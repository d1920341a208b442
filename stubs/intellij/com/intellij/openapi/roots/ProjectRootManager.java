// Stand-in for the IntelliJ Platform: ProjectRootManager, written from the plug-in's call sites.
package com.intellij.openapi.roots;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.vfs.VirtualFile;

public abstract class ProjectRootManager {
    public static ProjectRootManager getInstance(Project project) {
        return project.getService(ProjectRootManager.class);
    }

    public abstract Sdk getProjectSdk();

    public abstract VirtualFile[] getContentRoots();

    public abstract VirtualFile[] getContentRootsFromAllModules();

    public abstract VirtualFile[] getContentSourceRoots();

    public abstract ProjectFileIndex getFileIndex();
}
