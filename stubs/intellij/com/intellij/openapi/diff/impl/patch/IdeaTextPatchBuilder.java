// Stand-in for the IntelliJ Platform: builds file patches from VCS changes, written from the plug-in's call sites.
package com.intellij.openapi.diff.impl.patch;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vcs.changes.ContentRevision;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class IdeaTextPatchBuilder {
    private IdeaTextPatchBuilder() {}

    /** One patch per change whose sides differ; names are relative to {@code basePath}. */
    public static List<FilePatch> buildPatch(Project project, Collection<? extends Change> changes, Path basePath,
                                             boolean reversePatch, boolean honorExcludedFromCommit) throws VcsException {
        // The project and honorExcludedFromCommit arguments are ignored in this stub, so lines
        // excluded from a partial commit stay in the patch, unlike the IntelliJ Platform, which
        // leaves them out when that flag is set.
        List<FilePatch> patches = new ArrayList<>();
        for (Change change : changes) {
            ContentRevision before = reversePatch ? change.getAfterRevision() : change.getBeforeRevision();
            ContentRevision after = reversePatch ? change.getBeforeRevision() : change.getAfterRevision();
            String beforeText = before == null ? null : before.getContent();
            String afterText = after == null ? null : after.getContent();
            if (before != null && beforeText == null) beforeText = "";
            if (after != null && afterText == null) afterText = "";
            if (beforeText != null && beforeText.equals(afterText)) continue;
            String beforeName = before == null ? null : relative(basePath, before.getFile().getPath());
            String afterName = after == null ? null : relative(basePath, after.getFile().getPath());
            patches.add(new FilePatch(beforeName, afterName, beforeText, afterText));
        }
        return patches;
    }

    private static String relative(Path base, String path) {
        Path p = Paths.get(path).toAbsolutePath().normalize();
        if (base == null) return p.toString().replace('\\', '/');
        Path b = base.toAbsolutePath().normalize();
        return (p.startsWith(b) ? b.relativize(p) : p).toString().replace('\\', '/');
    }
}
