/*
 * Opens the Copilot feedback form in the system browser on each invocation and ignores the event's
 * context. Its icon is CopilotIcons.Web.
 */
package com.github.cyvotia.actions

import com.github.cyvotia.CopilotIcons
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

/**
 * Action that opens the GitHub Copilot feedback form in the browser.
 */
class CopilotFeedbackAction : AnAction(CopilotIcons.Web) {
    override fun getActionUpdateThread() = ActionUpdateThread.EDT

    override fun actionPerformed(e: AnActionEvent) {
        BrowserUtil.open(FEEDBACK_URL)
    }

    companion object {
        /**
         * Public constant, so other code can read the same address without an instance.
         */
        const val FEEDBACK_URL = "https://aka.ms/copilot-jetbrains-feedback"
    }
}
