// Stand-in for the IntelliJ Platform: ModuleRootManager (content root = the project folder; no SDK or libraries are configured in the stand-in host) (for the stand-in host), written from the plug-in's call sites.
package com.intellij.openapi.roots.impl;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.ProjectUtil;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.OrderEnumerator;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.List;

public class ModuleRootManagerImpl extends ModuleRootManager {
    private final Module module;

    public ModuleRootManagerImpl(Module module) {
        this.module = module;
    }

    @Override
    public Module getModule() {
        return module;
    }

    @Override
    public VirtualFile[] getContentRoots() {
        VirtualFile dir = ProjectUtil.guessProjectDir(module.getProject());
        return dir == null ? new VirtualFile[0] : new VirtualFile[]{dir};
    }

    @Override
    public VirtualFile[] getSourceRoots() {
        return getContentRoots();
    }

    @Override
    public Sdk getSdk() {
        return null;
    }

    @Override
    public OrderEnumerator orderEntries() {
        return new OrderEnumerator(List.of());
    }
}
