// Stand-in for the IntelliJ Platform: ProjectLocator, written from the plug-in's call sites.
package com.intellij.openapi.project;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.vfs.VirtualFile;

public abstract class ProjectLocator {
    public static ProjectLocator getInstance() {
        return ApplicationManager.getApplication().getService(ProjectLocator.class);
    }

    public abstract Project guessProjectForFile(VirtualFile file);
}
