// Stand-in for the IntelliJ Platform: a git repository (root, current branch, remotes) read with the git command, written from the plug-in's call sites.
package git4idea.repo;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.impl.LocalGit;
import com.intellij.openapi.vfs.VirtualFile;
import git4idea.GitLocalBranch;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GitRepository {
    private final Project project;
    private final VirtualFile root;
    private final GitUntrackedFilesHolder untrackedFilesHolder = new GitUntrackedFilesHolder();

    public GitRepository(Project project, VirtualFile root) {
        this.project = project;
        this.root = root;
    }

    public VirtualFile getRoot() { return root; }

    private Path rootPath() { return root.toNioPath(); }

    /** The checked-out branch, or null on a detached HEAD. */
    public GitLocalBranch getCurrentBranch() {
        // Git is run afresh on each call, here and in getRemotes, unlike the platform's
        // repository, which answers from state it caches and refreshes on update().
        LocalGit.Result r = LocalGit.run(rootPath(), "symbolic-ref", "--short", "-q", "HEAD");
        String name = r.stdout.trim();
        return r.ok() && !name.isEmpty() ? new GitLocalBranch(name) : null;
    }

    public List<GitRemote> getRemotes() {
        LocalGit.Result r = LocalGit.run(rootPath(), "config", "--get-regexp", "^remote\\..*\\.url$");
        Map<String, List<String>> urls = new LinkedHashMap<>();
        if (r.ok()) {
            for (String line : r.stdout.split("\n")) {
                int space = line.indexOf(' ');
                if (space < 0) continue;
                String key = line.substring(0, space);
                String url = line.substring(space + 1).trim();
                String name = key.substring("remote.".length(), key.length() - ".url".length());
                urls.computeIfAbsent(name, k -> new ArrayList<>()).add(url);
            }
        }
        List<GitRemote> remotes = new ArrayList<>();
        urls.forEach((name, list) -> remotes.add(new GitRemote(name, list)));
        return remotes;
    }

    public GitUntrackedFilesHolder getUntrackedFilesHolder() { return untrackedFilesHolder; }

    @Override
    public boolean equals(Object o) {
        return o instanceof GitRepository && ((GitRepository) o).root.equals(root) && ((GitRepository) o).project == project;
    }

    @Override
    public int hashCode() { return root.hashCode(); }

    @Override
    public String toString() { return "GitRepository " + root.getPath(); }
}
