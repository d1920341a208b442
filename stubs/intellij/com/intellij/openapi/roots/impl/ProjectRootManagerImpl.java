// Stand-in for the IntelliJ Platform: ProjectRootManager (content roots of the project's modules; no SDK) (for the stand-in host), written from the plug-in's call sites.
package com.intellij.openapi.roots.impl;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProjectRootManagerImpl extends ProjectRootManager {
    private final Project project;

    public ProjectRootManagerImpl(Project project) {
        this.project = project;
    }

    @Override
    public Sdk getProjectSdk() {
        // Always null in this stub; the IntelliJ Platform returns the project's configured SDK and
        // gives null only when none is set.
        return null;
    }

    @Override
    public VirtualFile[] getContentRoots() {
        return getContentRootsFromAllModules();
    }

    @Override
    public VirtualFile[] getContentRootsFromAllModules() {
        List<VirtualFile> roots = new ArrayList<>();
        for (Module module : ModuleManager.getInstance(project).getModules()) {
            Collections.addAll(roots, ModuleRootManager.getInstance(module).getContentRoots());
        }
        return roots.toArray(new VirtualFile[0]);
    }

    @Override
    public VirtualFile[] getContentSourceRoots() {
        // This stub gives whole content roots; the platform returns only the source roots inside
        // them.
        return getContentRootsFromAllModules();
    }

    @Override
    public ProjectFileIndex getFileIndex() {
        return ProjectFileIndex.getInstance(project);
    }
}
