// Stand-in for the IntelliJ Platform: a git remote (name and URLs), written from the plug-in's call sites.
package git4idea.repo;

import java.util.List;

public class GitRemote {
    private final String name;
    private final List<String> urls;

    public GitRemote(String name, List<String> urls) {
        this.name = name;
        this.urls = List.copyOf(urls);
    }

    public String getName() { return name; }

    /** The first URL, or null when the remote has none. */
    public String getFirstUrl() { return urls.isEmpty() ? null : urls.get(0); }

    @Override
    public String toString() { return name; }
}
