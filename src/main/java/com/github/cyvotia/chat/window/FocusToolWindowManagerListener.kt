/*
 * Moves keyboard focus to the edit session's input panel when the chat tool window becomes the
 * active tool window. This only happens while its first content is a session panel showing the
 * Edit slot. Each state change is compared with the last active window id seen, so repeated
 * notifications for the same window return early.
 */
package com.github.cyvotia.chat.window

import com.github.cyvotia.agent.edit.session.EditSessionManager
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.ex.ToolWindowManagerListener

internal class FocusToolWindowManagerListener(
    private val editSessionManager: EditSessionManager? = null
) : ToolWindowManagerListener {

    private var previousActiveWindowId: String = ""

    override fun stateChanged(toolWindowManager: ToolWindowManager) {
        if (previousActiveWindowId == toolWindowManager.activeToolWindowId) {
            return
        }

        previousActiveWindowId = toolWindowManager.activeToolWindowId.toString()

        if (previousActiveWindowId == "GitHub Copilot Chat") {
            val toolWindow = toolWindowManager.getToolWindow("GitHub Copilot Chat")
            val contentManager = toolWindow?.contentManager
            // The slot check and focus request are deferred with invokeLater, so they run after
            // the current state change has been handled. Without an edit session manager, nothing
            // is focused.
            ApplicationManager.getApplication().invokeLater {
                val selectedContent = contentManager?.contents?.firstOrNull()?.component as? CopilotChatSessionPanel
                if (selectedContent?.currentContentName == CopilotChatContentNames.EDIT) {
                    val currentSessionController = editSessionManager?.currentEditSessionController
                    currentSessionController?.component?.editSessionComponent?.focusInputPanel()
                }
            }
        }
        super.stateChanged(toolWindowManager)
    }
}
