package com.github.cyvotia.mcp.agent.lsp

import com.github.cyvotia.lang.agent.rpc.JsonRPC
import com.github.cyvotia.lang.agent.rpc.JsonRpcNotificationListener
import com.github.cyvotia.mcp.agent.listener.GetMCPToolsNotification
import com.github.cyvotia.mcp.tools.service.MCPToolsService
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.google.gson.JsonElement
import com.intellij.util.concurrency.AppExecutorUtil
import org.jetbrains.concurrency.AsyncPromise

class LspGetToolsNotificationListener(private val log: Logger = GitHubLogger(LspGetToolsNotificationListener::class.java)) : JsonRpcNotificationListener {
    companion object {
        private const val NOTIFICATION_NAME = "copilot/mcpTools"
        private val executor = AppExecutorUtil.createBoundedApplicationPoolExecutor("MCP tools notifications", 1)
    }

    private var isFirstNotification = true

    override fun handleMessage(name: String, message: JsonElement): Boolean {
        // Returning false leaves notifications with other names to other listeners.
        if (name != NOTIFICATION_NAME) return false

        try {
            val notification = JsonRPC.parseResponse(message, GetMCPToolsNotification::class.java)
            log.debug("received MCP tools notification: $notification")

            val result = AsyncPromise<Unit>()
            // The update runs on a pooled thread, one at a time in arrival order (a later list is
            // not overwritten by an earlier one), so the handler returns without waiting. True
            // therefore means the notification parsed, not that the tools were applied.
            executor.execute {
                try {
                    val mcpToolsService = MCPToolsService.getInstance()
                    mcpToolsService.update(notification.servers)
                    result.setResult(Unit)
                } catch (ex: Throwable) {
                    result.setError(ex)
                }
            }

            return true
        } catch (ex: Throwable) {
            log.warn("failed to handle MCP tools notification", ex)
            // If parsing fails, the notification is reported as not handled.
            return false
        }
    }

}
