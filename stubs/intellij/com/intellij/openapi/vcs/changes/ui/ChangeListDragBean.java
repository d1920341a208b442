// Stand-in for the IntelliJ Platform: the drag payload of changes and unversioned files dragged out of the commit tree, written from the plug-in's call sites.
package com.intellij.openapi.vcs.changes.ui;

import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.changes.Change;

import javax.swing.JComponent;
import java.util.Arrays;
import java.util.List;

public class ChangeListDragBean {
    private final JComponent sourceComponent;
    private final Change[] changes;
    private final List<FilePath> unversionedFiles;
    private final List<FilePath> ignoredFiles;

    public ChangeListDragBean(JComponent sourceComponent, Change[] changes, List<FilePath> unversionedFiles, List<FilePath> ignoredFiles) {
        this.sourceComponent = sourceComponent;
        this.changes = changes;
        this.unversionedFiles = unversionedFiles;
        this.ignoredFiles = ignoredFiles;
    }

    public List<Change> getChanges() { return Arrays.asList(changes); }

    public List<FilePath> getUnversionedFiles() { return unversionedFiles; }

    public List<FilePath> getIgnoredFiles() { return ignoredFiles; }
}
