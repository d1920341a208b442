// Stand-in for the IntelliJ Platform: a Project over a folder (its own services and message bus below the application's) (for the stand-in host), written from the plug-in's call sites.
package com.intellij.openapi.project.impl;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.impl.ComponentManagerImpl;
import com.intellij.openapi.project.Project;

import java.nio.file.Path;

public class ProjectImpl extends ComponentManagerImpl implements Project {
    private final Path basePath;
    private final String name;
    private final boolean isDefault;
    private volatile boolean open;
    private volatile boolean initialized;

    public ProjectImpl(Path basePath, String name, boolean isDefault) {
        super("Project " + name, (ComponentManagerImpl) ApplicationManager.getApplication());
        this.basePath = basePath == null ? null : basePath.toAbsolutePath().normalize();
        this.name = name;
        this.isDefault = isDefault;
    }

    @Override
    protected String getLevel() {
        return "project";
    }

    @Override
    protected String getStateOwnerKey() {
        return getLocationHash();
    }

    @Override
    protected Project projectForInjection() {
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getBasePath() {
        return basePath == null ? null : basePath.toString().replace('\\', '/');
    }

    @Override
    public String getProjectFilePath() {
        return basePath == null ? null : getBasePath() + "/" + DIRECTORY_STORE_FOLDER + "/misc.xml";
    }

    @Override
    public String getPresentableUrl() {
        return getBasePath();
    }

    @Override
    public String getLocationHash() {
        String path = getBasePath();
        return name + (path == null ? "" : Integer.toHexString(path.hashCode()));
    }

    @Override
    public boolean isOpen() {
        return open && !isDisposed();
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    @Override
    public boolean isInitialized() {
        return initialized && !isDisposed();
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    @Override
    public boolean isDefault() {
        return isDefault;
    }

    @Override
    public void save() {
        saveStates();
    }

    @Override
    public String toString() {
        return "Project(name=" + name + ", path=" + getBasePath() + ")";
    }
}
