// Stand-in for the IntelliJ Platform: an editor created or released, written from the plug-in's call sites.
package com.intellij.openapi.editor.event;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import org.jetbrains.annotations.NotNull;

import java.util.EventObject;

public class EditorFactoryEvent extends EventObject {
    private final Editor editor;

    public EditorFactoryEvent(EditorFactory factory, Editor editor) {
        super(factory);
        this.editor = editor;
    }

    public EditorFactory getFactory() {
        return (EditorFactory) getSource();
    }

    public Editor getEditor() {
        return editor;
    }
}
