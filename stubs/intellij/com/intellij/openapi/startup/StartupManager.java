// Stand-in for the IntelliJ Platform: StartupManager, written from the plug-in's call sites.
package com.intellij.openapi.startup;

import com.intellij.openapi.project.Project;

public abstract class StartupManager {
    public static StartupManager getInstance(Project project) {
        return project.getService(StartupManager.class);
    }

    /** Runs the action once the project is open (at once if it already is). */
    public abstract void runAfterOpened(Runnable runnable);

    public abstract void runWhenProjectIsInitialized(Runnable runnable);

    public abstract boolean postStartupActivityPassed();
}
