// Stand-in for the IntelliJ Platform: opens diff files as editor tabs, written from the plug-in's call sites.
package com.intellij.diff.editor;

import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public class DiffEditorTabFilesManager {
    private static final Map<Project, DiffEditorTabFilesManager> INSTANCES = Collections.synchronizedMap(new WeakHashMap<>());

    private final Project project;

    private DiffEditorTabFilesManager(Project project) { this.project = project; }

    public static DiffEditorTabFilesManager getInstance(Project project) {
        return INSTANCES.computeIfAbsent(project, DiffEditorTabFilesManager::new);
    }

    /**
     * Opens the diff file in the editor area, so FileEditorManager finds and closes it like any tab;
     * the editor area shows a {@link ChainDiffVirtualFile} with DiffManager's request panel.
     */
    public void showDiffFile(VirtualFile diffFile, boolean focusEditor) {
        FileEditorManager.getInstance(project).openFile(diffFile, focusEditor);
    }
}
