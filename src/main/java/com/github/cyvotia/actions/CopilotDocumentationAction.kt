/*
 * Opens the Copilot documentation page in the system browser whenever the action runs. It needs no
 * project or selection from the event, and its icon comes from CopilotIcons.Documentation.
 */
package com.github.cyvotia.actions

import com.github.cyvotia.CopilotIcons
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

/**
 * Action that opens GitHub Copilot documentation in the browser.
 */
class CopilotDocumentationAction : AnAction(CopilotIcons.Documentation) {
    override fun getActionUpdateThread() = ActionUpdateThread.EDT

    override fun actionPerformed(e: AnActionEvent) {
        BrowserUtil.open(DOCUMENTATION_URL)
    }

    companion object {
        const val DOCUMENTATION_URL = "https://docs.github.com/en/copilot"
    }
}
