// Stand-in for the IntelliJ Platform: the text editor of an editor tab, written from the plug-in's call sites.
package com.intellij.openapi.fileEditor.impl;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TextEditorImpl implements TextEditor {
    private final VirtualFile file;
    private final Editor editor;
    private final Map<Key<?>, Object> userData = new ConcurrentHashMap<>();
    private volatile boolean disposed;

    public TextEditorImpl(VirtualFile file, Editor editor) {
        this.file = file;
        this.editor = editor;
    }

    @Override
    public Editor getEditor() {
        return editor;
    }

    @Override
    public JComponent getComponent() {
        return editor.getComponent();
    }

    @Override
    public JComponent getPreferredFocusedComponent() {
        return editor.getContentComponent();
    }

    @Override
    public String getName() {
        return "Text";
    }

    @Override
    public VirtualFile getFile() {
        return file;
    }

    @Override
    public boolean isModified() {
        return com.intellij.openapi.fileEditor.FileDocumentManager.getInstance().isDocumentUnsaved(editor.getDocument());
    }

    @Override
    public boolean isValid() {
        return !disposed && file.isValid();
    }

    @Override
    public void dispose() {
        if (disposed) return;
        disposed = true;
        EditorFactory.getInstance().releaseEditor(editor);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getUserData(Key<T> key) {
        return (T) userData.get(key);
    }

    @Override
    public <T> void putUserData(Key<T> key, T value) {
        if (value == null) userData.remove(key);
        else userData.put(key, value);
    }
}
