// Stand-in for the IntelliJ Platform: a change of one file between two revisions (null before = added, null after = deleted), written from the plug-in's call sites.
package com.intellij.openapi.vcs.changes;

import com.intellij.openapi.vcs.FileStatus;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Objects;

public class Change {
    private final ContentRevision beforeRevision;
    private final ContentRevision afterRevision;

    public Change(ContentRevision beforeRevision, ContentRevision afterRevision) {
        this.beforeRevision = beforeRevision;
        this.afterRevision = afterRevision;
    }

    public ContentRevision getBeforeRevision() { return beforeRevision; }

    public ContentRevision getAfterRevision() { return afterRevision; }

    /** The file after the change, when it exists. */
    public VirtualFile getVirtualFile() {
        return afterRevision == null ? null : afterRevision.getFile().getVirtualFile();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Change)) return false;
        Change c = (Change) o;
        return Objects.equals(path(beforeRevision), path(c.beforeRevision)) && Objects.equals(path(afterRevision), path(c.afterRevision));
    }

    @Override
    public int hashCode() { return Objects.hash(path(beforeRevision), path(afterRevision)); }

    private static String path(ContentRevision r) { return r == null ? null : r.getFile().getPath(); }

    @Override
    public String toString() { return "Change:" + path(beforeRevision) + " -> " + path(afterRevision); }
}
