// Stand-in for the IntelliJ Platform: ProjectManagerListener, written from the plug-in's call sites.
package com.intellij.openapi.project;

import java.util.EventListener;

public interface ProjectManagerListener extends EventListener {
    default void projectOpened(Project project) {
    }

    default void projectClosing(Project project) {
    }

    default void projectClosed(Project project) {
    }

    default void projectClosingBeforeSave(Project project) {
    }
}
