// Stand-in for the IntelliJ Platform: Project, written from the plug-in's call sites.
package com.intellij.openapi.project;

import com.intellij.openapi.components.ComponentManager;

public interface Project extends ComponentManager {
    String DIRECTORY_STORE_FOLDER = ".idea";

    String getName();

    /** The project folder (system-independent path); null for the default project. */
    String getBasePath();

    String getProjectFilePath();

    String getPresentableUrl();

    String getLocationHash();

    boolean isOpen();

    boolean isInitialized();

    boolean isDefault();

    void save();
}
