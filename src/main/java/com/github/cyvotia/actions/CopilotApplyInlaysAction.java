package com.github.cyvotia.actions;

import com.github.cyvotia.editor.CopilotApplyInlayStrategy;
import com.github.cyvotia.editor.CopilotEditorManager;
import com.intellij.openapi.editor.Editor;

import org.jetbrains.annotations.NotNull;

/**
 * Accepts the whole Cyvotia suggestion (usually bound to Tab; while no suggestion is shown the
 * action is disabled and the key keeps its normal meaning).
 */
public class CopilotApplyInlaysAction extends AbstractCopilotApplyInlayAction {

    /**
     * Public id string for this action; it must match where the action is registered.
     */
    public static final String ID = "copilot.applyInlays";

    public CopilotApplyInlaysAction() {
        super(CopilotApplyInlayStrategy.WHOLE);
    }

    /**
     * True when the editor shows a Cyvotia suggestion that can be accepted.
     */
    public static boolean isSupported(@NotNull Editor editor) {
        return !editor.isDisposed() && CopilotEditorManager.getInstance().hasCompletionInlays(editor);
    }
}
