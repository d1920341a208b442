// Stand-in for the IntelliJ Platform: the per-project registry of VCS roots (git repositories found by their .git), written from the plug-in's call sites.
package com.intellij.openapi.vcs;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.impl.LocalGit;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class ProjectLevelVcsManager {
    private static final Map<Project, ProjectLevelVcsManager> INSTANCES = Collections.synchronizedMap(new WeakHashMap<>());

    private final Project project;
    private final AbstractVcs git;

    protected ProjectLevelVcsManager(Project project) {
        this.project = project;
        this.git = new AbstractVcs(project, "Git");
    }

    public static ProjectLevelVcsManager getInstance(Project project) {
        return INSTANCES.computeIfAbsent(project, ProjectLevelVcsManager::new);
    }

    /** Roots are found on demand, so initialization is always complete: the activity runs at once. */
    public void runAfterInitialization(Runnable runnable) {
        runnable.run();
    }

    public VcsRoot[] getAllVcsRoots() {
        List<VcsRoot> roots = new ArrayList<>();
        for (Path root : LocalGit.findRoots(project)) {
            VirtualFile vf = LocalFileSystem.getInstance().findFileByNioFile(root);
            if (vf != null) roots.add(new VcsRoot(git, vf));
        }
        return roots.toArray(new VcsRoot[0]);
    }
}
