/*
 * Forwards each runtime log notification it receives to the shared MCP log service, which records
 * it through addRuntimeLog.
 */
package com.github.cyvotia.mcp.agent

import com.github.cyvotia.lang.agent.McpRuntimeLogsListener
import com.github.cyvotia.mcp.agent.listener.RuntimeLogsNotification
import com.github.cyvotia.mcp.tools.toolWindow.CopilotMCPLogService

class McpRuntimeLogApplier : McpRuntimeLogsListener {
    override fun onReceivedRuntimeLogs(notification: RuntimeLogsNotification) {
        CopilotMCPLogService.getInstance().addRuntimeLog(notification)
    }
}
