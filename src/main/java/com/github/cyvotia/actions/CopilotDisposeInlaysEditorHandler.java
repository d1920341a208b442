package com.github.cyvotia.actions;

import com.github.cyvotia.editor.CopilotEditorManager;
import com.github.cyvotia.editor.InlayDisposeContext;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Caret;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.actionSystem.EditorActionHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Removes the shown Cyvotia suggestion. Wrapping another handler (as a handler of the platform's
 * EditorEscape action), it hands the key on when no suggestion is shown.
 */
public class CopilotDisposeInlaysEditorHandler extends EditorActionHandler {
    private final @Nullable EditorActionHandler baseHandler;

    public CopilotDisposeInlaysEditorHandler(@Nullable EditorActionHandler baseHandler) {
        this.baseHandler = baseHandler;
    }

    @Override
    protected boolean isEnabledForCaret(@NotNull Editor editor, @NotNull Caret caret, DataContext dataContext) {
        return hasSuggestion(editor) || (baseHandler != null && baseHandler.isEnabled(editor, caret, dataContext));
    }

    @Override
    protected void doExecute(@NotNull Editor editor, @Nullable Caret caret, DataContext dataContext) {
        if (hasSuggestion(editor)) {
            CopilotEditorManager.getInstance().disposeInlays(editor, InlayDisposeContext.UserAction);
        } else if (baseHandler != null && baseHandler.isEnabled(editor, caret, dataContext)) {
            baseHandler.execute(editor, caret, dataContext);
        }
    }

    private static boolean hasSuggestion(@NotNull Editor editor) {
        return !editor.isDisposed() && CopilotEditorManager.getInstance().hasCompletionInlays(editor);
    }
}
