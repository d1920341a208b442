// Stand-in for the IntelliJ Platform: ModuleManager of a project (one module named after the project, over its folder) (for the stand-in host), written from the plug-in's call sites.
package com.intellij.openapi.module.impl;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;

public class ModuleManagerImpl extends ModuleManager {
    private final Project project;
    private volatile Module[] modules;

    public ModuleManagerImpl(Project project) {
        this.project = project;
    }

    @Override
    public Module[] getModules() {
        Module[] m = modules;
        if (m == null) {
            synchronized (this) {
                if (modules == null) {
                    if (project.isDefault() || project.getBasePath() == null) {
                        modules = new Module[0];
                    } else {
                        ModuleImpl module = new ModuleImpl(project.getName(), project);
                        Disposer.register(project, module);
                        modules = new Module[]{module};
                    }
                }
                m = modules;
            }
        }
        return m.clone();
    }

    @Override
    public Module findModuleByName(String name) {
        for (Module m : getModules()) {
            if (m.getName().equals(name)) return m;
        }
        return null;
    }
}
