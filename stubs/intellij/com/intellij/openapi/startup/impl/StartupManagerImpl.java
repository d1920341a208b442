// Stand-in for the IntelliJ Platform: StartupManager of a project (runs queued actions and the registered startup activities when the project opens) (for the stand-in host), written from the plug-in's call sites.
package com.intellij.openapi.startup.impl;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.impl.ProjectImpl;
import com.intellij.openapi.startup.StartupManager;

import java.util.ArrayList;
import java.util.List;

public class StartupManagerImpl extends StartupManager {
    private static final Logger LOG = Logger.getInstance(StartupManagerImpl.class);
    private final Project project;
    private final List<Runnable> afterOpened = new ArrayList<>();
    private volatile boolean opened;
    private volatile boolean activitiesPassed;

    public StartupManagerImpl(Project project) {
        this.project = project;
    }

    @Override
    public void runAfterOpened(Runnable runnable) {
        synchronized (afterOpened) {
            if (!opened) {
                afterOpened.add(runnable);
                return;
            }
        }
        ApplicationManager.getApplication().executeOnPooledThread(runnable);
    }

    @Override
    public void runWhenProjectIsInitialized(Runnable runnable) {
        runAfterOpened(runnable);
    }

    @Override
    public boolean postStartupActivityPassed() {
        return activitiesPassed;
    }

    /** Called by ProjectManagerImpl when the project has been opened. */
    public void projectOpened() {
        List<Runnable> queued;
        synchronized (afterOpened) {
            opened = true;
            queued = new ArrayList<>(afterOpened);
            afterOpened.clear();
        }
        for (Runnable r : queued) {
            try {
                r.run();
            } catch (Throwable t) {
                LOG.error("runAfterOpened action failed", t);
            }
        }
        StartupRunner.runStartupActivities((ProjectImpl) project, () -> activitiesPassed = true);
    }
}
