// Stand-in for the IntelliJ Platform: the per-project list of local changes and unversioned files, computed with `git status`, written from the plug-in's call sites.
package com.intellij.openapi.vcs.changes;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.LocalFilePath;
import com.intellij.openapi.vcs.impl.LocalGit;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * There are no named change lists, unlike the platform: the changes of every root form one flat
 * collection.
 */
public class ChangeListManager {
    private static final Map<Project, ChangeListManager> INSTANCES = Collections.synchronizedMap(new WeakHashMap<>());
    /** Older lists are still returned at once, while a fresh one is computed in the background. */
    private static final long STALE_AFTER_MS = 2000;

    private final Project project;
    private final AtomicBoolean refreshing = new AtomicBoolean();
    private volatile State state;

    private static final class State {
        final long time = System.currentTimeMillis();
        final List<Change> changes = new ArrayList<>();
        final List<FilePath> unversioned = new ArrayList<>();
    }

    protected ChangeListManager(Project project) { this.project = project; }

    public static ChangeListManager getInstance(Project project) {
        return INSTANCES.computeIfAbsent(project, ChangeListManager::new);
    }

    public Collection<Change> getAllChanges() { return Collections.unmodifiableList(state().changes); }

    public List<FilePath> getUnversionedFilesPaths() { return Collections.unmodifiableList(state().unversioned); }

    /**
     * The first call runs git status on the calling thread and waits for it, where the platform's
     * manager returns what its background update has gathered so far.
     */
    private State state() {
        State s = state;
        if (s == null) {
            synchronized (this) {
                if (state == null) state = compute();
                return state;
            }
        }
        if (System.currentTimeMillis() - s.time > STALE_AFTER_MS && refreshing.compareAndSet(false, true)) {
            Thread t = new Thread(() -> {
                try {
                    state = compute();
                } finally {
                    refreshing.set(false);
                }
            }, "ChangeListManager refresh");
            t.setDaemon(true);
            t.start();
        }
        return s;
    }

    private State compute() {
        State s = new State();
        for (Path root : LocalGit.findRoots(project)) {
            for (LocalGit.StatusEntry e : LocalGit.status(root, "-uall")) {
                String abs = root.resolve(e.path).toString();
                if (e.index == '?') {
                    s.unversioned.add(new LocalFilePath(abs, false));
                    continue;
                }
                if (e.index == '!') continue;
                boolean added = e.index == 'A';
                boolean deleted = e.index == 'D' || e.workTree == 'D';
                String beforeRel = e.origPath != null ? e.origPath : e.path;
                ContentRevision before = added ? null
                    : new LocalGit.HeadRevision(root, beforeRel, new LocalFilePath(root.resolve(beforeRel).toString(), false));
                ContentRevision after = deleted ? null : new CurrentContentRevision(new LocalFilePath(abs, false));
                s.changes.add(new Change(before, after));
            }
        }
        return s;
    }
}
