// Stand-in for the IntelliJ Platform: Module, written from the plug-in's call sites.
package com.intellij.openapi.module;

import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.project.Project;

public interface Module extends ComponentManager {
    String getName();

    Project getProject();

    String getModuleFilePath();
}
