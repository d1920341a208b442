// Stand-in for the IntelliJ Platform: creates documents and Swing editors and announces them to listeners, written from the plug-in's call sites.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.event.EditorFactoryEvent;
import com.intellij.openapi.editor.event.EditorFactoryListener;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.SwingUtilities;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EditorFactoryImpl extends EditorFactory {
    public static final EditorFactoryImpl INSTANCE = new EditorFactoryImpl();
    /** Listeners declared in plugin.xml ({@code editorFactoryListener}). */
    private static final ExtensionPointName<EditorFactoryListener> EP_NAME = ExtensionPointName.create("com.intellij.editorFactoryListener");

    private final List<EditorImpl> editors = new CopyOnWriteArrayList<>();
    private final EditorEventMulticasterImpl multicaster = new EditorEventMulticasterImpl();
    private final List<EditorFactoryListener> listeners = new CopyOnWriteArrayList<>();

    private EditorFactoryImpl() {
    }

    @Override
    public Document createDocument(CharSequence text) {
        return new DocumentImpl(text);
    }

    @Override
    public Editor createEditor(Document document) {
        return createEditor(document, null, false);
    }

    @Override
    public Editor createEditor(Document document, Project project) {
        return createEditor(document, project, false);
    }

    @Override
    public Editor createEditor(Document document, Project project, boolean isViewer) {
        EditorImpl[] created = new EditorImpl[1];
        Runnable create = () -> created[0] = new EditorImpl(document, project, isViewer);
        if (SwingUtilities.isEventDispatchThread()) create.run();
        else {
            try {
                SwingUtilities.invokeAndWait(create);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        editors.add(created[0]);
        EditorFactoryEvent event = new EditorFactoryEvent(this, created[0]);
        for (EditorFactoryListener listener : allListeners()) {
            try {
                listener.editorCreated(event);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        try {
            com.intellij.codeInsight.codeVision.CodeVisionHost.editorCreated(created[0]);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return created[0];
    }

    @Override
    public Editor createViewer(Document document) {
        return createEditor(document, null, true);
    }

    @Override
    public Editor createViewer(Document document, Project project) {
        return createEditor(document, project, true);
    }

    @Override
    public void releaseEditor(Editor editor) {
        if (!(editor instanceof EditorImpl) || !editors.remove(editor)) return;
        EditorFactoryEvent event = new EditorFactoryEvent(this, editor);
        for (EditorFactoryListener listener : allListeners()) {
            try {
                listener.editorReleased(event);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        ((EditorImpl) editor).release();
    }

    private List<EditorFactoryListener> allListeners() {
        List<EditorFactoryListener> all = new ArrayList<>(listeners);
        try {
            all.addAll(EP_NAME.getExtensionList());
        } catch (Throwable ignored) {
        }
        return all;
    }

    @Override
    public Editor [] getAllEditors() {
        return editors.toArray(new Editor[0]);
    }

    @Override
    public Editor [] getEditors(Document document) {
        return editors.stream().filter(e -> e.getDocument() == document).toArray(Editor[]::new);
    }

    @Override
    public Editor [] getEditors(Document document, Project project) {
        return editors.stream().filter(e -> e.getDocument() == document && (project == null || e.getProject() == project)).toArray(Editor[]::new);
    }

    @Override
    public void addEditorFactoryListener(EditorFactoryListener listener, Disposable parentDisposable) {
        listeners.add(listener);
        Disposer.register(parentDisposable, () -> listeners.remove(listener));
    }

    @Override
    public EditorEventMulticasterImpl getEventMulticaster() {
        return multicaster;
    }

    @Override
    public void removeEditorFactoryListener(EditorFactoryListener listener) {
        listeners.remove(listener);
    }
}
