// Stand-in for the IntelliJ Platform: the handlers of the editor's own actions (copy, paste, escape, ...) by action id, written from the plug-in's call sites.
package com.intellij.openapi.editor.actionSystem;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Caret;
import com.intellij.openapi.editor.Editor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.text.JTextComponent;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EditorActionManager {
    private static final EditorActionManager INSTANCE = new EditorActionManager();

    private final Map<String, EditorActionHandler> handlers = new ConcurrentHashMap<>();

    protected EditorActionManager() {
    }

    public static EditorActionManager getInstance() {
        return INSTANCE;
    }

    /** The handler of an editor action; the built-in ones act on the editor's text component. */
    public EditorActionHandler getActionHandler(String actionId) {
        // An id without a set handler gets one made on first use, which acts only on a Swing text
        // component and is disabled for every id but these five, whereas the IntelliJ Platform
        // returns the handler of the registered editor action.
        return handlers.computeIfAbsent(actionId, BuiltInHandler::new);
    }

    /** Replaces the handler and returns the one it replaces. */
    public EditorActionHandler setActionHandler(String actionId, EditorActionHandler handler) {
        EditorActionHandler old = getActionHandler(actionId);
        handlers.put(actionId, handler);
        return old;
    }

    private static final class BuiltInHandler extends EditorActionHandler {
        private final String actionId;

        BuiltInHandler(String actionId) {
            this.actionId = actionId;
        }

        private static JTextComponent text(Editor editor) {
            return editor.getContentComponent() instanceof JTextComponent ? (JTextComponent) editor.getContentComponent() : null;
        }

        @Override
        protected boolean isEnabledForCaret(Editor editor, Caret caret, DataContext dataContext) {
            switch (actionId) {
                case "EditorCopy":
                case "EditorCut":
                case "EditorPaste":
                case "EditorSelectAll":
                case "EditorEscape":
                    return text(editor) != null;
                default:
                    return false;
            }
        }

        @Override
        protected void doExecute(Editor editor, Caret caret, DataContext dataContext) {
            JTextComponent text = text(editor);
            if (text == null) return;
            switch (actionId) {
                case "EditorCopy":
                    com.intellij.codeInsight.editorActions.CopyHandler.copy(editor);
                    break;
                case "EditorCut":
                    text.cut();
                    break;
                case "EditorPaste":
                    text.paste();
                    break;
                case "EditorSelectAll":
                    text.selectAll();
                    break;
                case "EditorEscape":
                    editor.getSelectionModel().removeSelection();
                    break;
                default:
                    break;
            }
        }
    }
}
