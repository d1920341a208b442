/*
 * Toolbar action that returns the chat window to the live chat session by asking the controller's
 * component to show it. It runs on the EDT and, being DumbAware, stays usable while indexing.
 */
package com.github.cyvotia.chat.window.actions

import com.github.cyvotia.chat.session.ChatSessionController
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAware

class BackToCurrentSessionAction(private val sessionController: ChatSessionController) :
    AnAction("Back", "Back to current session", AllIcons.Actions.Back),
    DumbAware {
    override fun getActionUpdateThread(): ActionUpdateThread {
        return ActionUpdateThread.EDT
    }

    override fun actionPerformed(e: AnActionEvent) {
        sessionController.component.setChatSession()
    }

    /**
     * Forces the action on and visible with a fixed label and icon on every update, so it never
     * depends on context.
     */
    override fun update(e: AnActionEvent) {
        e.presentation.apply {
            isEnabled = true
            isVisible = true
            text = "Back"
            icon = AllIcons.Actions.Back
        }
    }
}
