/*
 * Requests a diagnostics report from the Copilot agent process and, once it arrives, writes the
 * report text to the logger and calls openIdeaLog for the event's project.
 */
package com.github.cyvotia.actions

import com.github.cyvotia.debug.DiagnosticsCommand
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.platform.utils.openIdeaLog
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

/**
 * Debug action that logs the GitHub Copilot agent diagnostics.
 */
class LogDiagnosticsAction(private val log: Logger = GitHubLogger(LogDiagnosticsAction::class.java)) : AnAction() {
    override fun getActionUpdateThread() = ActionUpdateThread.EDT

    override fun actionPerformed(e: AnActionEvent) {
        // Returns early when no project is open, so no command is sent.
        val project = e.project ?: return
        val promise = CopilotAgentProcessService.getInstance().executeCommand(DiagnosticsCommand())

        // This callback runs asynchronously, after actionPerformed has returned.
        promise.onSuccess { response ->
            log.info(response.report)
            openIdeaLog(project)
        }
    }
}
