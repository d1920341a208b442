/*
 * Adds a clickable "Restart" entry for servers whose status is exactly "running" or "error".
 * Clicking it sends MCPServerAction.RESTART for the captured serverName through
 * handleMCPServerAction.
 */
package com.github.cyvotia.mcp.editor

import com.github.cyvotia.mcp.McpServerWithTools
import com.github.cyvotia.mcp.agent.rpc.command.MCPServerAction
import com.github.cyvotia.style.Style
import com.intellij.codeInsight.codeVision.ui.model.ClickableRichTextCodeVisionEntry
import com.intellij.codeInsight.codeVision.ui.model.richText.RichText
import com.intellij.openapi.editor.Editor

/**
 * CodeVision provider that displays the "Restart" button for MCP server actions.
 * Shown when the server status is "running" or "error".
 */
class McpServerRestartActionCodeVisionProvider : BaseMcpServerActionCodeVisionProvider() {
    companion object {
        const val PROVIDER_ID = "com.github.cyvotia.mcp.editor.McpServerRestartAction"
    }

    override val id: String = PROVIDER_ID

    /**
     * hasError is not consulted, so a "stopped" server with hasError true still gets no Restart
     * entry; only the status string decides.
     */
    override fun shouldShowForStatus(status: String, hasError: Boolean): Boolean {
        // Show restart for running or error
        return status == "running" || status == "error"
    }

    override fun createEntry(
        serverName: String,
        serverStatus: String,
        hasError: Boolean,
        serverInfo: McpServerWithTools?,
        editor: Editor
    ): ClickableRichTextCodeVisionEntry {
        val restart = RichText("Restart")
        restart.setForeColor(Style.Colors.followUp)

        // No icon or tooltip is passed here, unlike the Start and Running entries, and the click
        // handler ignores both of its arguments.
        return ClickableRichTextCodeVisionEntry(
            id,
            restart,
            { _, _ ->
                handleMCPServerAction(serverName, MCPServerAction.RESTART)
            }
        ).also { entry ->
            entry.showInMorePopup = false
        }
    }
}
