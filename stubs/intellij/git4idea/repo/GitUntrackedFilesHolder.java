// Stand-in for the IntelliJ Platform: the holder of a repository's untracked files, written from the plug-in's call sites.
package git4idea.repo;

public class GitUntrackedFilesHolder {
    /** Untracked files are read from git when asked, so the holder is never mid-update. */
    public boolean isInUpdateMode() { return false; }
}
