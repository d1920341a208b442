// Stand-in for the IntelliJ Platform: git branch helpers, written from the plug-in's call sites.
package git4idea.branch;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import git4idea.repo.GitRepository;
import git4idea.repo.GitRepositoryManager;

import java.util.List;

public final class GitBranchUtil {
    private GitBranchUtil() {}

    /** The repository of the given file, else the project's first repository, else null. */
    public static GitRepository guessWidgetRepository(Project project, VirtualFile selectedFile) {
        GitRepositoryManager manager = GitRepositoryManager.getInstance(project);
        GitRepository forFile = manager.getRepositoryForFile(selectedFile);
        if (forFile != null) return forFile;
        List<GitRepository> repos = manager.getRepositories();
        return repos.isEmpty() ? null : repos.get(0);
    }
}
