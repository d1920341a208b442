// Stand-in for the IntelliJ Platform: ModuleRootManager, written from the plug-in's call sites.
package com.intellij.openapi.roots;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.vfs.VirtualFile;

public abstract class ModuleRootManager {
    public static ModuleRootManager getInstance(Module module) {
        return module.getService(ModuleRootManager.class);
    }

    public abstract Module getModule();

    public abstract VirtualFile[] getContentRoots();

    public abstract VirtualFile[] getSourceRoots();

    public abstract Sdk getSdk();

    public abstract OrderEnumerator orderEntries();
}
