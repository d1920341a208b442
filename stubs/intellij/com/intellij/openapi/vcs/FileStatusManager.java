// Stand-in for the IntelliJ Platform: the per-project source of file VCS statuses, computed with `git status`, written from the plug-in's call sites.
package com.intellij.openapi.vcs;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.impl.LocalGit;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class FileStatusManager {
    private static final Map<Project, FileStatusManager> INSTANCES = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Statuses come from one git status run per root, reused for up to three seconds, so they can
     * lag that long behind the disk; the platform's status listeners and refresh calls do not
     * exist here.
     */
    private static final long TTL_MS = 3000;

    private final Project project;
    private final Map<Path, Snapshot> snapshots = new HashMap<>();

    private static final class Snapshot {
        final long time = System.currentTimeMillis();
        /** Relative path (directories end with '/') to status. */
        final Map<String, FileStatus> statuses = new HashMap<>();
    }

    protected FileStatusManager(Project project) { this.project = project; }

    public static FileStatusManager getInstance(Project project) {
        return INSTANCES.computeIfAbsent(project, FileStatusManager::new);
    }

    /** The file's status; a file inside an ignored or untracked directory takes that directory's status. */
    public FileStatus getStatus(VirtualFile file) {
        if (file == null || !(file.getFileSystem() instanceof LocalFileSystem)) return FileStatus.NOT_CHANGED;
        Path path;
        try {
            path = Paths.get(file.getPath()).toAbsolutePath().normalize();
        } catch (RuntimeException e) {
            return FileStatus.NOT_CHANGED;
        }
        Path root = LocalGit.findRoot(file.isDirectory() ? path : path.getParent());
        if (root == null) return FileStatus.NOT_CHANGED;
        if (path.equals(root)) return FileStatus.NOT_CHANGED;
        String rel = root.relativize(path).toString().replace('\\', '/');
        if (rel.equals(".git") || rel.startsWith(".git/")) return FileStatus.IGNORED;
        Snapshot snapshot = snapshot(root);
        FileStatus direct = snapshot.statuses.get(rel);
        if (direct == null && file.isDirectory()) direct = snapshot.statuses.get(rel + "/");
        if (direct != null) return direct;
        for (int slash = rel.lastIndexOf('/'); slash > 0; slash = rel.lastIndexOf('/', slash - 1)) {
            FileStatus dir = snapshot.statuses.get(rel.substring(0, slash + 1));
            if (dir == FileStatus.IGNORED || dir == FileStatus.UNKNOWN) return dir;
        }
        return FileStatus.NOT_CHANGED;
    }

    private synchronized Snapshot snapshot(Path root) {
        Snapshot s = snapshots.get(root);
        if (s != null && System.currentTimeMillis() - s.time < TTL_MS) return s;
        s = new Snapshot();
        List<LocalGit.StatusEntry> entries = LocalGit.status(root, "--ignored", "-unormal");
        for (LocalGit.StatusEntry e : entries) s.statuses.put(e.path, toStatus(e));
        snapshots.put(root, s);
        return s;
    }

    private static FileStatus toStatus(LocalGit.StatusEntry e) {
        if (e.index == '!') return FileStatus.IGNORED;
        if (e.index == '?') return FileStatus.UNKNOWN;
        if (e.index == 'A') return FileStatus.ADDED;
        if (e.index == 'D' || e.workTree == 'D') return FileStatus.DELETED;
        return FileStatus.MODIFIED;
    }
}
