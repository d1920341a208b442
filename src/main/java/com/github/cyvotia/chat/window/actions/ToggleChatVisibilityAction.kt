/*
 * Opens or closes the project's chat tool window, looked up by its id; nothing happens without a
 * project or that window.
 */
package com.github.cyvotia.chat.window.actions

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.CopilotIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.wm.ToolWindowManager

class ToggleChatVisibilityAction : AnAction(
    CopilotBundle.get("action.copilot.chat.open.title"),
    CopilotBundle.get("action.copilot.chat.open.description"),
    CopilotIcons.CopilotChatIcon
) {
    override fun getActionUpdateThread(): ActionUpdateThread {
        return ActionUpdateThread.EDT
    }

    override fun actionPerformed(e: AnActionEvent) {
        e.project?.let {
            val toolWindowManager = ToolWindowManager.getInstance(it)
            val toolWindow = toolWindowManager.getToolWindow("GitHub Copilot Chat")
            toolWindow?.let { tw ->
                if (tw.isVisible && tw.isActive) {
                    tw.hide(null)
                } else {
                    tw.activate(null)
                }
            }
        }
    }
}
