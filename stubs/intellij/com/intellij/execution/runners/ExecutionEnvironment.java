// Stand-in for the IntelliJ Platform: the environment of one run of a configuration, written from the plug-in's call sites.
package com.intellij.execution.runners;

import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.project.Project;

public class ExecutionEnvironment {
    private final Project project;
    private final String executorId;
    private RunContentDescriptor contentToReuse;

    public ExecutionEnvironment(Project project, String executorId) {
        this.project = project;
        this.executorId = executorId;
    }

    public Project getProject() { return project; }

    public String getExecutorId() { return executorId; }

    public RunContentDescriptor getContentToReuse() { return contentToReuse; }

    public void setContentToReuse(RunContentDescriptor contentToReuse) { this.contentToReuse = contentToReuse; }
}
