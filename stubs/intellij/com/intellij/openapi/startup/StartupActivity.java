// Stand-in for the IntelliJ Platform: StartupActivity, written from the plug-in's call sites.
package com.intellij.openapi.startup;

import com.intellij.openapi.project.Project;

public interface StartupActivity {
    void runActivity(Project project);

    interface DumbAware extends StartupActivity, com.intellij.openapi.project.DumbAware {
    }

    interface Background extends StartupActivity, com.intellij.openapi.project.DumbAware {
    }
}
