// Stand-in for the IntelliJ Platform: opens diff files as editor tabs, written from the plug-in's call sites.
package com.intellij.diff.editor;

import com.intellij.diff.DiffManager;
import com.intellij.diff.DiffRequestPanel;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.FileEditorManagerListener;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import javax.swing.JComponent;
import java.awt.BorderLayout;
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
     * the tab of a {@link ChainDiffVirtualFile} shows DiffManager's request panel.
     */
    public void showDiffFile(VirtualFile diffFile, boolean focusEditor) {
        FileEditor[] editors = FileEditorManager.getInstance(project).openFile(diffFile, focusEditor);
        if (!(diffFile instanceof ChainDiffVirtualFile) || editors.length == 0) return;
        // The tab's component shows the chain's first request in place of the file's empty text, until the tab closes.
        Disposable tab = Disposer.newDisposable(project, "diff tab");
        project.getMessageBus().connect(tab).subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, new FileEditorManagerListener() {
            @Override
            public void fileClosed(FileEditorManager source, VirtualFile file) { if (file.equals(diffFile)) Disposer.dispose(tab); }
        });
        DiffRequestPanel panel = DiffManager.getInstance().createRequestPanel(project, tab, null);
        panel.setRequest(((ChainDiffVirtualFile) diffFile).getChain().getRequests().get(0));
        JComponent component = editors[0].getComponent();
        component.removeAll();
        component.add(panel.getComponent(), BorderLayout.CENTER);
        component.revalidate();
    }
}
