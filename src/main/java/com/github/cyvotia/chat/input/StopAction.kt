/*
 * Wraps a no-argument callback as an IDE action with a localized stop label, description and stop
 * icon. Performing the action ignores the event and only runs the callback.
 */
package com.github.cyvotia.chat.input

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.CopilotIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

@Suppress("DialogTitleCapitalization")
class StopAction(private val action: () -> Unit) :
    AnAction(
        CopilotBundle.get("copilot.chat.input.stop.action"),
        CopilotBundle.get("copilot.chat.input.stop.action.description"),
        CopilotIcons.Stop,
    ) {

    /**
     * The platform schedules this action's update checks on the event dispatch thread.
     */
    override fun getActionUpdateThread() = ActionUpdateThread.EDT

    override fun actionPerformed(e: AnActionEvent) = action.invoke()
}
