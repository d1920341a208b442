// Stand-in for the IntelliJ Platform: creates documents and editors and tells listeners about them, written from the plug-in's call sites.
package com.intellij.openapi.editor;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.event.EditorFactoryListener;
import com.intellij.openapi.editor.impl.EditorFactoryImpl;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class EditorFactory {
    public static EditorFactory getInstance() {
        // Returns one fixed instance held by this stub, where the IntelliJ Platform looks the
        // factory up as an application service.
        return EditorFactoryImpl.INSTANCE;
    }

    public abstract Document createDocument(CharSequence text);

    public abstract Editor createEditor(Document document);

    public abstract Editor createEditor(Document document, Project project);

    public abstract Editor createEditor(Document document, Project project, boolean isViewer);

    public abstract Editor createViewer(Document document);

    public abstract Editor createViewer(Document document, Project project);

    public abstract void releaseEditor(Editor editor);

    public abstract Editor [] getAllEditors();

    public abstract Editor [] getEditors(Document document);

    public abstract Editor [] getEditors(Document document, Project project);

    public abstract void addEditorFactoryListener(EditorFactoryListener listener, Disposable parentDisposable);

    public abstract com.intellij.openapi.editor.event.EditorEventMulticaster getEventMulticaster();

    public abstract void removeEditorFactoryListener(EditorFactoryListener listener);
}
