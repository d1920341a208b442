// Stand-in for the IntelliJ Platform: a git branch, written from the plug-in's call sites.
package git4idea;

public abstract class GitBranch {
    private final String name;

    protected GitBranch(String name) { this.name = name; }

    public String getName() { return name; }

    @Override
    public String toString() { return name; }
}
