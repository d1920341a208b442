/*
 * Asks the Copilot agent process for its CA certificate list, logs the certificate count followed
 * by one certificate per line, then calls openIdeaLog for the event's project. The command runs
 * asynchronously, so actionPerformed returns before any output appears.
 */
package com.github.cyvotia.actions

import com.github.cyvotia.debug.ListCertificatesCommand
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.platform.utils.openIdeaLog
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

/**
 * Debug action that logs the CA certificates used by the GitHub Copilot agent.
 */
class LogCertificatesAction(private val log: Logger = GitHubLogger(LogCertificatesAction::class.java)) : AnAction() {
    override fun getActionUpdateThread() = ActionUpdateThread.EDT

    override fun actionPerformed(e: AnActionEvent) {
        // Without an open project, no command is sent at all.
        val project = e.project ?: return
        val promise = CopilotAgentProcessService.getInstance().executeCommand(ListCertificatesCommand())

        promise.onSuccess { response ->
            log.info("Using ${response.certificates.size} CA Certificates:")
            log.info(response.certificates.joinToString("\n"))
            openIdeaLog(project)
        }
    }
}
