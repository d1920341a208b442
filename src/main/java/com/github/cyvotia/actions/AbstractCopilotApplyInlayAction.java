/*
 * Base editor action for fully or partly accepting a Copilot suggestion: each subclass passes a
 * CopilotApplyInlayStrategy, which the private handler keeps and hands to
 * CopilotEditorManager.applyCompletion when run. Whether the action is enabled is decided by
 * CopilotApplyInlaysAction.isSupported for the editor.
 */
package com.github.cyvotia.actions;

import com.github.cyvotia.editor.CopilotApplyInlayStrategy;
import com.github.cyvotia.editor.CopilotEditorManager;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Caret;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.actionSystem.EditorAction;
import com.intellij.openapi.editor.actionSystem.EditorActionHandler;
import com.intellij.openapi.project.DumbAware;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Abstract action for accepting / partially accepting Copilot inlays.
 * <p>
 * The actual logic that is performed is implemented in the handler.
 *
 */
public class AbstractCopilotApplyInlayAction extends EditorAction implements DumbAware, CopilotAction {

    protected AbstractCopilotApplyInlayAction(final CopilotApplyInlayStrategy strategy) {
        super(new ApplyInlayHandler(strategy));
        // Makes the action available in editors for injected language fragments as well.
        setInjectedContext(true);
    }

    private static class ApplyInlayHandler extends EditorActionHandler {

        private final CopilotApplyInlayStrategy strategy;

        @SuppressWarnings("WeakerAccess")
        public ApplyInlayHandler(CopilotApplyInlayStrategy strategy) {
            this.strategy = strategy;
        }

        protected boolean isEnabledForCaret(
            @NotNull final Editor editor,
            @NotNull final Caret caret,
            final DataContext dataContext
        ) {
            // The caret is ignored, so the action is enabled or disabled per editor, not per
            // caret.
            return CopilotApplyInlaysAction.isSupported(editor);
        }

        @Override
        public boolean executeInCommand(@NotNull Editor editor, DataContext dataContext) {
            // Returning false stops the platform from wrapping execution in an undoable command,
            // leaving any command or write action to applyCompletion.
            return false; // Execute in doExecute
        }

        protected void doExecute(
            @NotNull final Editor editor,
            @Nullable final Caret caret,
            final DataContext dataContext
        ) {
            final CopilotEditorManager inlayManager = CopilotEditorManager.getInstance();
            // The strategy decides how much is accepted, for example NEXT_LINE when built by
            // CopilotApplyNextLineInlayAction.
            inlayManager.applyCompletion(editor, strategy);
        }
    }
}
