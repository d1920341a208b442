package com.github.cyvotia.actions;

import com.github.cyvotia.editor.CopilotApplyInlayStrategy;

/**
 * Accepts only the next line of the Copilot inlays.
 *
 */
public class CopilotApplyNextLineInlayAction extends AbstractCopilotApplyInlayAction {

    /**
     * Public id string for this action; it must match where the action is registered.
     */
    public static final String ID = "copilot.applyInlaysNextLine";

    /**
     * This subclass always passes the NEXT_LINE strategy to the shared handler.
     */
    protected CopilotApplyNextLineInlayAction() {
        super(CopilotApplyInlayStrategy.NEXT_LINE);
    }
}
