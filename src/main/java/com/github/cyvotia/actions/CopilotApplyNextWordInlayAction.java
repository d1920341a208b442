package com.github.cyvotia.actions;

import com.github.cyvotia.editor.CopilotApplyInlayStrategy;

/**
 * Accepts only the next word of the Copilot inlays.
 *
 */

public class CopilotApplyNextWordInlayAction extends AbstractCopilotApplyInlayAction {

    /**
     * Public id string for this action; it must match where the action is registered.
     */
    public static final String ID = "copilot.applyInlaysNextWord";

    protected CopilotApplyNextWordInlayAction() {
        // This subclass always passes the NEXT_WORD strategy to the shared handler.
        super(CopilotApplyInlayStrategy.NEXT_WORD);
    }
}
