// Stand-in for the IntelliJ Platform: the source of a VCS's history, written from the plug-in's call sites.
package com.intellij.openapi.vcs.history;

import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.VcsException;

public interface VcsHistoryProvider {
    VcsHistorySession createSessionFor(FilePath filePath) throws VcsException;
}
