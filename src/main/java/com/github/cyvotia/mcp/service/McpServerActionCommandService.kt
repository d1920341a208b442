package com.github.cyvotia.mcp.service

import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.lang.agent.serverAction
import com.github.cyvotia.mcp.agent.rpc.command.MCPServerAction
import com.github.cyvotia.mcp.agent.rpc.command.MCPServerActionCommand
import com.github.cyvotia.platform.utils.isRejected
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service

/**
 * Service for sending server action commands to the Copilot language server.
 */
@Service(Service.Level.APP)
class McpServerActionCommandService {

    private val log = GitHubLogger(McpServerActionCommandService::class.java)
    /**
     * Looked up on first send rather than when this service is created.
     */
    private val agentService by lazy { CopilotAgentProcessService.getInstance() }

    /**
     * Sends a server action command to the language server.
     * 
     * @param serverName The name of the server
     * @param action The action to perform
     * @return true if the command was sent and not rejected
     */
    fun sendServerAction(
        serverName: String,
        action: MCPServerAction
    ): Boolean {
        val command = MCPServerActionCommand(serverName, action)

        return try {
            val promiseResult = agentService.serverAction(command)

            // A promise that is already rejected is reported as false at once.
            if (promiseResult.isRejected()) {
                log.warn("Server action '$action' for '$serverName' was rejected")
                false
            } else {
                // A pending promise counts as sent and returns true; a later failure is only
                // logged and never reaches the caller.
                promiseResult.onError { throwable ->
                    log.warn("Server action '$action' for '$serverName' failed: ${throwable.message}")
                }.onSuccess {
                    log.info("Server action '$action' for '$serverName' completed successfully")
                }
                true
            }
        } catch (ex: Throwable) {
            log.warn("Exception when sending server action '$action' for '$serverName': ${ex.message}")
            false
        }
    }

    companion object {
        fun getInstance(): McpServerActionCommandService = service()
    }
}
