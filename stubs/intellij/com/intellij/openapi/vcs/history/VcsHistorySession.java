// Stand-in for the IntelliJ Platform: the loaded history of a path, written from the plug-in's call sites.
package com.intellij.openapi.vcs.history;

import java.util.List;

public interface VcsHistorySession {
    /** Revisions, newest first. */
    List<VcsFileRevision> getRevisionList();
}
