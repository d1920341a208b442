/*
 * Fetches model metadata from the Copilot agent process and logs it: first the reply's X-GitHub
 * request ID, then the model count, then one line per model in its string form, and finally calls
 * openIdeaLog for the event's project.
 */
package com.github.cyvotia.actions

import com.github.cyvotia.chat.conversation.agent.rpc.command.CopilotModelsGetModelMetadataListCommand
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.platform.utils.openIdeaLog
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

/**
 * Debug action that logs the available Copilot models.
 */
class LogModelsAction(private val log: Logger = GitHubLogger(LogModelsAction::class.java)) : AnAction() {
    override fun getActionUpdateThread() = ActionUpdateThread.EDT

    override fun actionPerformed(e: AnActionEvent) {
        // No command is sent without an open project.
        val project = e.project ?: return
        val promise = CopilotAgentProcessService.getInstance().executeCommand(CopilotModelsGetModelMetadataListCommand())

        // Logging happens in this callback after the agent replies, not during actionPerformed.
        promise.onSuccess { response ->
            log.info("Copilot Models X GitHub Request ID: ${response.xGithubRequestId}")
            log.info("Copilot Models (${response.models.size} total):")

            response.models.forEach { model ->
                log.info("Model: $model")
            }

            openIdeaLog(project)
        }
    }
}
