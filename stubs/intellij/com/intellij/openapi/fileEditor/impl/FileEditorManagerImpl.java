// Stand-in for the IntelliJ Platform: a project's editor tabs as a Swing tabbed pane, firing FileEditorManagerListener events on the project's bus, written from the plug-in's call sites.
package com.intellij.openapi.fileEditor.impl;

import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.openapi.editor.ScrollType;
import com.intellij.openapi.fileEditor.*;
import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.*;
import java.awt.Component;
import java.awt.Point;
import java.util.*;
import java.util.List;

public class FileEditorManagerImpl extends FileEditorManager {
    private static final Map<Project, FileEditorManagerImpl> INSTANCES = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Only this one provider is consulted, so a file opens in a text editor or not at all, unlike
     * the platform, which asks every registered FileEditorProvider and can give a file several
     * editors.
     */
    private static final FileEditorProvider TEXT_PROVIDER = new FileEditorProvider() {
        @Override
        public boolean accept(Project project, VirtualFile file) {
            return FileDocumentManager.getInstance().getDocument(file) != null;
        }

        @Override
        public FileEditor createEditor(Project project, VirtualFile file) {
            Document document = Objects.requireNonNull(FileDocumentManager.getInstance().getDocument(file));
            return new TextEditorImpl(file, EditorFactory.getInstance().createEditor(document, project));
        }

        @Override
        public String getEditorTypeId() {
            return "text-editor";
        }
    };

    private final Project project;
    private final LinkedHashMap<VirtualFile, TextEditorImpl> open = new LinkedHashMap<>();
    private final JTabbedPane tabs = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);
    private VirtualFile selectedFile;
    private boolean changingTabs;

    public FileEditorManagerImpl(Project project) {
        this.project = project;
        tabs.addChangeListener(e -> {
            if (changingTabs) return;
            int index = tabs.getSelectedIndex();
            VirtualFile file = index < 0 ? null : fileAt(index);
            select(file);
        });
        tabs.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override public void mousePressed(java.awt.event.MouseEvent e) { showTabPopup(e); }
            @Override public void mouseReleased(java.awt.event.MouseEvent e) { showTabPopup(e); }
        });
        // As in the IDE, the editors of a deleted file (or of a file below a deleted folder) are closed.
        com.intellij.openapi.vfs.impl.VfsEventDispatcher.addAfterObserver(events -> {
            if (project.isDisposed()) return;
            for (com.intellij.openapi.vfs.newvfs.events.VFileEvent event : events) {
                if (!(event instanceof com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent)) continue;
                String path = event.getPath();
                for (VirtualFile file : onEdt(this::getOpenFiles)) {
                    if (file.getPath().equals(path) || file.getPath().startsWith(path + "/")) closeFile(file);
                }
            }
        });
    }

    public static FileEditorManagerImpl forProject(Project project) {
        synchronized (INSTANCES) {
            return INSTANCES.computeIfAbsent(project, FileEditorManagerImpl::new);
        }
    }

    /** The editor area: one tab per open file (the host window shows it). */
    public JComponent getComponent() {
        return tabs;
    }

    private VirtualFile fileAt(int index) {
        int i = 0;
        for (VirtualFile file : open.keySet()) {
            if (i++ == index) return file;
        }
        return null;
    }

    private static <T> T onEdt(java.util.function.Supplier<T> action) {
        if (SwingUtilities.isEventDispatchThread()) return action.get();
        Object[] result = new Object[1];
        try {
            SwingUtilities.invokeAndWait(() -> result[0] = action.get());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        @SuppressWarnings("unchecked") T t = (T) result[0];
        return t;
    }

    private void publishSelection(VirtualFile oldFile, VirtualFile newFile) {
        FileEditorManagerEvent event = new FileEditorManagerEvent(this, oldFile, oldFile == null ? null : open.get(oldFile),
                                                                  newFile, newFile == null ? null : open.get(newFile));
        project.getMessageBus().syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).selectionChanged(event);
    }

    private void select(VirtualFile file) {
        if (Objects.equals(file, selectedFile)) return;
        VirtualFile old = selectedFile;
        selectedFile = file;
        if (file != null) {
            int index = new ArrayList<>(open.keySet()).indexOf(file);
            if (index >= 0 && tabs.getSelectedIndex() != index) {
                changingTabs = true;
                try {
                    tabs.setSelectedIndex(index);
                } finally {
                    changingTabs = false;
                }
            }
        }
        publishSelection(old, file);
    }

    @Override
    public Project getProject() {
        return project;
    }

    @Override
    public FileEditor [] openFile(VirtualFile file, boolean focusEditor) {
        return openFile(file, focusEditor, true);
    }

    @Override
    public FileEditor [] openFile(VirtualFile file, boolean focusEditor, boolean searchForOpen) {
        return onEdt(() -> {
            TextEditorImpl editor = open.get(file);
            if (editor == null) {
                if (file.isDirectory() || !TEXT_PROVIDER.accept(project, file)) return new FileEditor[0];
                editor = (TextEditorImpl) TEXT_PROVIDER.createEditor(project, file);
                open.put(file, editor);
                changingTabs = true;
                try {
                    tabs.addTab(file.getName(), editor.getComponent());
                    tabs.setToolTipTextAt(tabs.getTabCount() - 1, file.getPresentableUrl());
                    tabs.setTabComponentAt(tabs.getTabCount() - 1, tabHeader(file));
                } finally {
                    changingTabs = false;
                }
                List<FileEditorWithProvider> withProviders = List.of(new FileEditorWithProvider(editor, TEXT_PROVIDER));
                project.getMessageBus().syncPublisher(FileOpenedSyncListener.TOPIC).fileOpenedSync(this, file, withProviders);
                project.getMessageBus().syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).fileOpened(this, file);
            }
            select(file);
            if (focusEditor) {
                JComponent focus = editor.getPreferredFocusedComponent();
                if (focus != null) focus.requestFocusInWindow();
            }
            return new FileEditor[]{editor};
        });
    }

    @Override
    public List<FileEditor> openEditor(OpenFileDescriptor descriptor, boolean focusEditor) {
        FileEditor[] editors = openFile(descriptor.getFile(), focusEditor);
        for (FileEditor fileEditor : editors) {
            if (fileEditor instanceof TextEditor) navigate(((TextEditor) fileEditor).getEditor(), descriptor);
        }
        return Arrays.asList(editors);
    }

    private static void navigate(Editor editor, OpenFileDescriptor descriptor) {
        if (descriptor.getOffset() >= 0) {
            editor.getCaretModel().moveToOffset(Math.min(descriptor.getOffset(), editor.getDocument().getTextLength()));
        } else if (descriptor.getLine() >= 0) {
            editor.getCaretModel().moveToLogicalPosition(new LogicalPosition(descriptor.getLine(), Math.max(0, descriptor.getColumn())));
        } else {
            return;
        }
        editor.getScrollingModel().scrollToCaret(ScrollType.CENTER);
    }

    /** A right-click on a tab shows the EditorTabPopupMenu group for the tab's file. */
    private void showTabPopup(java.awt.event.MouseEvent e) {
        int index = tabs.indexAtLocation(e.getX(), e.getY());
        AnAction group = ActionManager.getInstance().getAction("EditorTabPopupMenu");
        if (!e.isPopupTrigger() || index < 0 || !(group instanceof ActionGroup)) return;
        Component header = tabs.getTabComponentAt(index);
        Point p = SwingUtilities.convertPoint(tabs, e.getPoint(), header);
        ActionManager.getInstance().createActionPopupMenu("EditorTabPopup", (ActionGroup) group).getComponent().show(header, p.x, p.y);
    }

    /** The tab's title with a button that closes the file, as the platform's editor tabs have. */
    private JComponent tabHeader(VirtualFile file) {
        JPanel header = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 4, 0));
        DataManager.registerDataProvider(header, dataId -> CommonDataKeys.VIRTUAL_FILE.is(dataId) ? file
            : CommonDataKeys.VIRTUAL_FILE_ARRAY.is(dataId) ? new VirtualFile[]{file} : null);
        header.setOpaque(false);
        header.add(new JLabel(file.getName()));
        JButton close = new JButton("\u00d7");
        close.setToolTipText("Close");
        close.setBorder(BorderFactory.createEmptyBorder());
        close.setContentAreaFilled(false);
        close.setFocusable(false);
        close.addActionListener(e -> closeFile(file));
        header.add(close);
        return header;
    }

    @Override
    public Editor openTextEditor(OpenFileDescriptor descriptor, boolean focusEditor) {
        for (FileEditor fileEditor : openEditor(descriptor, focusEditor)) {
            if (fileEditor instanceof TextEditor) return ((TextEditor) fileEditor).getEditor();
        }
        return null;
    }

    @Override
    public void closeFile(VirtualFile file) {
        onEdt(() -> {
            TextEditorImpl editor = open.get(file);
            if (editor == null) return null;
            int index = new ArrayList<>(open.keySet()).indexOf(file);
            open.remove(file);
            changingTabs = true;
            try {
                if (index >= 0) tabs.removeTabAt(index);
            } finally {
                changingTabs = false;
            }
            project.getMessageBus().syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).fileClosed(this, file);
            if (file.equals(selectedFile)) {
                int selected = tabs.getSelectedIndex();
                VirtualFile next = selected < 0 ? null : fileAt(selected);
                selectedFile = null;
                publishSelection(file, next);
                selectedFile = next;
            }
            editor.dispose();
            return null;
        });
    }

    @Override
    public boolean isFileOpen(VirtualFile file) {
        return open.containsKey(file);
    }

    @Override
    public VirtualFile [] getOpenFiles() {
        return open.keySet().toArray(VirtualFile.EMPTY_ARRAY);
    }

    @Override
    public VirtualFile [] getSelectedFiles() {
        VirtualFile file = selectedFile;
        return file == null ? VirtualFile.EMPTY_ARRAY : new VirtualFile[]{file};
    }

    @Override
    public Editor getSelectedTextEditor() {
        FileEditor editor = getSelectedEditor();
        return editor instanceof TextEditor ? ((TextEditor) editor).getEditor() : null;
    }

    @Override
    public FileEditor getSelectedEditor() {
        VirtualFile file = selectedFile;
        return file == null ? null : open.get(file);
    }

    @Override
    public FileEditor getSelectedEditor(VirtualFile file) {
        return open.get(file);
    }

    @Override
    public FileEditor [] getSelectedEditors() {
        FileEditor editor = getSelectedEditor();
        return editor == null ? new FileEditor[0] : new FileEditor[]{editor};
    }

    @Override
    public FileEditor [] getEditors(VirtualFile file) {
        TextEditorImpl editor = open.get(file);
        return editor == null ? new FileEditor[0] : new FileEditor[]{editor};
    }

    @Override
    public FileEditor [] getAllEditors() {
        return open.values().toArray(new FileEditor[0]);
    }
}
