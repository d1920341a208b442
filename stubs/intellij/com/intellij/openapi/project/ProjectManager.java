// Stand-in for the IntelliJ Platform: ProjectManager, written from the plug-in's call sites.
package com.intellij.openapi.project;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.util.messages.Topic;

public abstract class ProjectManager {
    @Topic.AppLevel
    public static final Topic<ProjectManagerListener> TOPIC = new Topic<>("Project open and close events", ProjectManagerListener.class);

    public static ProjectManager getInstance() {
        return ApplicationManager.getApplication().getService(ProjectManager.class);
    }

    public abstract Project[] getOpenProjects();

    public abstract Project getDefaultProject();

    /** For the stand-in host: opens the folder as a project (listeners, startup activities). */
    public abstract Project loadAndOpenProject(String path);

    public abstract boolean closeAndDispose(Project project);

}
