// Stand-in for the IntelliJ Platform: the per-project list of git repositories, found by their .git, written from the plug-in's call sites.
package git4idea.repo;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.impl.LocalGit;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class GitRepositoryManager {
    private static final Map<Project, GitRepositoryManager> INSTANCES = Collections.synchronizedMap(new WeakHashMap<>());

    private final Project project;

    protected GitRepositoryManager(Project project) { this.project = project; }

    public static GitRepositoryManager getInstance(Project project) {
        return INSTANCES.computeIfAbsent(project, GitRepositoryManager::new);
    }

    public List<GitRepository> getRepositories() {
        List<GitRepository> repos = new ArrayList<>();
        // Each call builds new GitRepository objects for the roots found, where the platform
        // returns the repositories it keeps registered for the project's VCS roots.
        for (Path root : LocalGit.findRoots(project)) {
            VirtualFile vf = LocalFileSystem.getInstance().findFileByNioFile(root);
            if (vf != null) repos.add(new GitRepository(project, vf));
        }
        return repos;
    }

    /** The repository holding the file, or null. */
    public GitRepository getRepositoryForFile(VirtualFile file) {
        if (file == null) return null;
        Path path = Paths.get(file.getPath()).toAbsolutePath().normalize();
        GitRepository best = null;
        for (GitRepository repo : getRepositories()) {
            Path root = repo.getRoot().toNioPath().toAbsolutePath().normalize();
            if (path.startsWith(root) && (best == null || root.getNameCount() > best.getRoot().toNioPath().getNameCount())) best = repo;
        }
        return best;
    }
}
