// Stand-in for the IntelliJ Platform: ProjectCloseListener, written from the plug-in's call sites.
package com.intellij.openapi.project;

import com.intellij.util.messages.Topic;

public interface ProjectCloseListener {
    @Topic.AppLevel
    Topic<ProjectCloseListener> TOPIC = new Topic<>(ProjectCloseListener.class, Topic.BroadcastDirection.NONE);

    default void projectClosing(Project project) {
    }

    default void projectClosed(Project project) {
    }

    default void projectClosingBeforeSave(Project project) {
    }
}
