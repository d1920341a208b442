// Stand-in for the IntelliJ Platform: editor helpers, written from the plug-in's call sites.
package com.intellij.openapi.editor.ex.util;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.ScrollType;
import com.intellij.openapi.editor.event.EditorFactoryEvent;
import com.intellij.openapi.editor.event.EditorFactoryListener;
import com.intellij.openapi.editor.impl.EditorFactoryImpl;
import com.intellij.openapi.util.Disposer;
import org.jetbrains.annotations.NotNull;

public final class EditorUtil {
    private EditorUtil() {
    }

    public static void scrollToTheEnd(Editor editor) {
        scrollToTheEnd(editor, false);
    }

    /**
     * preferVerticalScroll is ignored in this stub, unlike the platform, whose version reads it
     * when deciding how to scroll to the last line.
     */
    public static void scrollToTheEnd(Editor editor, boolean preferVerticalScroll) {
        editor.getSelectionModel().removeSelection();
        editor.getCaretModel().moveToOffset(editor.getDocument().getTextLength());
        editor.getScrollingModel().scrollToCaret(ScrollType.CENTER);
    }

    /** Disposes {@code disposable} when the editor is released (or right away if it already is). */
    public static void disposeWithEditor(Editor editor, Disposable disposable) {
        if (editor.isDisposed()) {
            Disposer.dispose(disposable);
            return;
        }
        Disposable listenerLifetime = Disposer.newDisposable("disposeWithEditor");
        Disposer.register(disposable, listenerLifetime);
        EditorFactoryImpl.INSTANCE.addEditorFactoryListener(new EditorFactoryListener() {
            @Override
            public void editorReleased(EditorFactoryEvent event) {
                if (event.getEditor() == editor) Disposer.dispose(disposable);
            }
        }, listenerLifetime);
    }
}
