// Stand-in for the IntelliJ Platform: the commit UI's view of what is included in the commit, written from the plug-in's call sites.
package com.intellij.vcs.commit;

import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.changes.Change;

import java.util.List;

public interface CommitWorkflowUi {
    List<Change> getIncludedChanges();

    List<FilePath> getIncludedUnversionedFiles();
}
