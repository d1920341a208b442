// Stand-in for the IntelliJ Platform: reads git configuration values with `git config`, written from the plug-in's call sites.
package git4idea.config;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.impl.LocalGit;
import com.intellij.openapi.vfs.VirtualFile;

public final class GitConfigUtil {
    private GitConfigUtil() {}

    /** The value of {@code key} as git sees it in {@code root}, or null when unset. */
    public static String getValue(Project project, VirtualFile root, String key) throws VcsException {
        LocalGit.Result r = LocalGit.run(root.toNioPath(), "config", "--get", key);
        if (r.exitCode == 1) return null;
        if (!r.ok()) throw new VcsException("git config --get " + key + " failed: " + r.stderr.trim());
        String value = r.stdout.trim();
        return value.isEmpty() ? null : value;
    }
}
