// Stand-in for the IntelliJ Platform: a branch of a git remote, written from the plug-in's call sites.
package git4idea;

import git4idea.repo.GitRemote;

public class GitRemoteBranch extends GitBranch {
    private final GitRemote remote;
    private final String nameForRemoteOperations;

    public GitRemoteBranch(GitRemote remote, String nameForRemoteOperations) {
        super(remote.getName() + "/" + nameForRemoteOperations);
        this.remote = remote;
        this.nameForRemoteOperations = nameForRemoteOperations;
    }

    public GitRemote getRemote() { return remote; }
}
