/*
 * Handles the "copilot/mcpRuntimeLogs" notification by parsing it into a RuntimeLogsNotification.
 * It then passes the result synchronously, on the calling thread, to every McpRuntimeLogsListener
 * subscribed on the application message bus. Notifications with other names return false, leaving
 * them to other listeners.
 */
package com.github.cyvotia.mcp.agent.lsp

import com.github.cyvotia.lang.agent.McpRuntimeLogsListener
import com.github.cyvotia.lang.agent.rpc.JsonRPC
import com.github.cyvotia.lang.agent.rpc.JsonRpcNotificationListener
import com.github.cyvotia.mcp.agent.listener.RuntimeLogsNotification
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.google.gson.JsonElement
import com.intellij.openapi.application.ApplicationManager

/**
 * Notification listener for MCP runtime logs from the agent.
 * Parses incoming notifications and publishes them to the application message bus.
 */
class LspRuntimeLogsNotificationListener(
    private val log: Logger = GitHubLogger(LspRuntimeLogsNotificationListener::class.java)
) : JsonRpcNotificationListener {

    companion object {
        private const val NOTIFICATION_NAME = "copilot/mcpRuntimeLogs"
    }

    override fun handleMessage(name: String, message: JsonElement): Boolean {
        if (name != NOTIFICATION_NAME) {
            return false
        }

        // A parse failure or an exception raised while publishing is only logged, so one bad log
        // entry does not break the notification stream.
        try {
            val notification = JsonRPC.parseResponse(message, RuntimeLogsNotification::class.java)
            log.debug("runtime log: $notification")

            // Publish to application message bus
            ApplicationManager.getApplication().messageBus
                .syncPublisher(McpRuntimeLogsListener.TOPIC)
                .onReceivedRuntimeLogs(notification)
        } catch (ex: Throwable) {
            log.warn("failed to handle runtime log notification", ex)
        }

        // Returns true even when parsing or publishing failed, so a matching notification always
        // counts as handled.
        return true
    }
}
