// Stand-in for the IntelliJ Platform: a local git branch, whose upstream is read with `git rev-parse`, written from the plug-in's call sites.
package git4idea;

import com.intellij.openapi.vcs.impl.LocalGit;
import git4idea.repo.GitRemote;
import git4idea.repo.GitRepository;

import java.nio.file.Path;

public class GitLocalBranch extends GitBranch {
    public GitLocalBranch(String name) { super(name); }

    /** The upstream branch configured for this branch, or null. */
    public GitRemoteBranch findTrackedBranch(GitRepository repository) {
        Path root = repository.getRoot().toNioPath();
        LocalGit.Result remote = LocalGit.run(root, "config", "--get", "branch." + getName() + ".remote");
        LocalGit.Result merge = LocalGit.run(root, "config", "--get", "branch." + getName() + ".merge");
        if (!remote.ok() || !merge.ok()) return null;
        String remoteName = remote.stdout.trim();
        String ref = merge.stdout.trim();
        if (ref.startsWith("refs/heads/")) ref = ref.substring("refs/heads/".length());
        for (GitRemote r : repository.getRemotes()) {
            if (r.getName().equals(remoteName)) return new GitRemoteBranch(r, ref);
        }
        return null;
    }
}
