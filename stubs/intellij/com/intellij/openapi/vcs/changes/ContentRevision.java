// Stand-in for the IntelliJ Platform: one version of a file's content, written from the plug-in's call sites.
package com.intellij.openapi.vcs.changes;

import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.VcsException;

public interface ContentRevision {
    /** The text of this version, or null when it cannot be had. */
    String getContent() throws VcsException;

    FilePath getFile();
}
