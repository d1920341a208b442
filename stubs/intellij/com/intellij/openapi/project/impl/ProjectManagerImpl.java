// Stand-in for the IntelliJ Platform: ProjectManager (opens folders as projects, fires open/close events, runs startup activities) (for the stand-in host), written from the plug-in's call sites.
package com.intellij.openapi.project.impl;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectCloseListener;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.project.ProjectManagerListener;
import com.intellij.openapi.startup.StartupManager;
import com.intellij.openapi.startup.impl.StartupManagerImpl;
import com.intellij.openapi.util.Disposer;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class ProjectManagerImpl extends ProjectManager {
    private static final Logger LOG = Logger.getInstance(ProjectManagerImpl.class);
    private static final List<Consumer<Project>> projectCreatedHooks = new CopyOnWriteArrayList<>();
    private final List<Project> openProjects = new CopyOnWriteArrayList<>();

    /** For the stand-in host: called for each new project before any open event (e.g. to subscribe plugin.xml projectListeners). */
    public static void addProjectCreatedHook(Consumer<Project> hook) {
        projectCreatedHooks.add(hook);
    }
    private volatile ProjectImpl defaultProject;

    @Override
    public Project[] getOpenProjects() {
        return openProjects.toArray(new Project[0]);
    }

    @Override
    public Project getDefaultProject() {
        ProjectImpl p = defaultProject;
        if (p == null) {
            synchronized (this) {
                if (defaultProject == null) {
                    defaultProject = new ProjectImpl(null, "Default (Template) Project", true);
                    defaultProject.setInitialized(true);
                    Disposer.register(ApplicationManager.getApplication(), defaultProject);
                }
                p = defaultProject;
            }
        }
        return p;
    }

    @Override
    public Project loadAndOpenProject(String path) {
        Path base = Path.of(path).toAbsolutePath().normalize();
        for (Project p : openProjects) {
            if (base.toString().replace('\\', '/').equals(p.getBasePath())) return p;
        }
        String name = base.getFileName() == null ? base.toString() : base.getFileName().toString();
        ProjectImpl project = new ProjectImpl(base, name, false);
        Disposer.register(ApplicationManager.getApplication(), project);
        for (Consumer<Project> hook : projectCreatedHooks) {
            try {
                hook.accept(project);
            } catch (Throwable t) {
                LOG.error("Project hook failed", t);
            }
        }
        openProjects.add(project);
        project.setOpen(true);
        project.setInitialized(true);
        LOG.info("Opening " + project);
        ApplicationManager.getApplication().getMessageBus().syncPublisher(TOPIC).projectOpened(project);
        ((StartupManagerImpl) StartupManager.getInstance(project)).projectOpened();
        return project;
    }

    @Override
    public boolean closeAndDispose(Project project) {
        // Nothing here can veto the close, unlike the platform, which first asks listeners and
        // close handlers whether the project may close and returns false if one refuses.
        if (!openProjects.contains(project)) return false;
        LOG.info("Closing " + project);
        ProjectManagerListener publisher = ApplicationManager.getApplication().getMessageBus().syncPublisher(TOPIC);
        ProjectCloseListener closePublisher = ApplicationManager.getApplication().getMessageBus().syncPublisher(ProjectCloseListener.TOPIC);
        publisher.projectClosingBeforeSave(project);
        closePublisher.projectClosingBeforeSave(project);
        project.save();
        publisher.projectClosing(project);
        closePublisher.projectClosing(project);
        openProjects.remove(project);
        if (project instanceof ProjectImpl) ((ProjectImpl) project).setOpen(false);
        publisher.projectClosed(project);
        closePublisher.projectClosed(project);
        Disposer.dispose(project);
        return true;
    }
}
