// Stand-in for the IntelliJ Platform: a Module (the stand-in host gives each project one module over its folder) (for the stand-in host), written from the plug-in's call sites.
package com.intellij.openapi.module.impl;

import com.intellij.openapi.components.impl.ComponentManagerImpl;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;

public class ModuleImpl extends ComponentManagerImpl implements Module {
    private final String name;
    private final Project project;

    public ModuleImpl(String name, Project project) {
        super("Module " + name, (ComponentManagerImpl) project);
        this.name = name;
        this.project = project;
    }

    @Override
    protected String getLevel() {
        return "module";
    }

    @Override
    protected String getStateOwnerKey() {
        return project.getLocationHash() + "/" + name;
    }

    @Override
    protected Project projectForInjection() {
        return project;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Project getProject() {
        return project;
    }

    @Override
    public String getModuleFilePath() {
        return project.getBasePath() == null ? null : project.getBasePath() + "/" + name + ".iml";
    }

    @Override
    public boolean isDisposed() {
        return super.isDisposed() || project.isDisposed();
    }

    @Override
    public String toString() {
        return "Module: '" + name + "'";
    }
}
