// Stand-in for the IntelliJ Platform: the per-project manager of Run tool window tabs, written from the plug-in's call sites.
package com.intellij.execution.ui;

import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class RunContentManager {
    private static final Map<Project, RunContentManager> INSTANCES = Collections.synchronizedMap(new WeakHashMap<>());

    private final List<RunContentDescriptor> descriptors = new ArrayList<>();
    private RunContentDescriptor selected;

    public static RunContentManager getInstance(Project project) {
        return INSTANCES.computeIfAbsent(project, p -> new RunContentManager());
    }

    /** The selected Run tab; null while nothing has been run (the stand-in host has no run configurations). */
    public synchronized RunContentDescriptor getSelectedContent() { return selected; }

}
