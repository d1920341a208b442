package com.github.cyvotia.actions;

/**
 * Disable Copilot auto-completions for all languages
 *
 */
public class DisableGlobalCopilotCompletionsAction extends AbstractDisableCopilotCompletionsAction {

    public DisableGlobalCopilotCompletionsAction() {
        // This subclass always passes false to the shared base.
        super(false);
    }
}
