// Stand-in for the IntelliJ Platform: ModuleListener, written from the plug-in's call sites.
package com.intellij.openapi.project;

import com.intellij.openapi.module.Module;
import com.intellij.util.messages.Topic;

import java.util.EventListener;
import java.util.List;

public interface ModuleListener extends EventListener {
    @Topic.ProjectLevel
    Topic<ModuleListener> TOPIC = new Topic<>(ModuleListener.class, Topic.BroadcastDirection.NONE);

    default void modulesAdded(Project project, List<? extends Module> modules) {
    }

    default void moduleRemoved(Project project, Module module) {
    }
}
