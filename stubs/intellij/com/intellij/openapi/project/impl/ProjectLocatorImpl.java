// Stand-in for the IntelliJ Platform: ProjectLocator (the open project whose folder holds the file) (for the stand-in host), written from the plug-in's call sites.
package com.intellij.openapi.project.impl;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectLocator;
import com.intellij.openapi.project.ProjectUtil;
import com.intellij.openapi.vfs.VirtualFile;

public class ProjectLocatorImpl extends ProjectLocator {
    @Override
    public Project guessProjectForFile(VirtualFile file) {
        return ProjectUtil.guessProjectForFile(file);
    }
}
