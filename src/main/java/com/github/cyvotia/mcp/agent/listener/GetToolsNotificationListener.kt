/*
 * Contract for registering a callback that handles MCP tools notifications.
 */
package com.github.cyvotia.mcp.agent.listener

interface GetToolsNotificationListener {
    fun init(getMCPTools: (GetMCPToolsNotification) -> Unit)
}
