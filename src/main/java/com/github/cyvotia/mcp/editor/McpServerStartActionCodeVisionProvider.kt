/*
 * Adds a clickable "Start" entry with an execute icon for servers whose status is "stopped" or
 * "unknown". Clicking it sends MCPServerAction.START for the captured serverName through
 * handleMCPServerAction.
 */
package com.github.cyvotia.mcp.editor

import com.github.cyvotia.mcp.McpServerWithTools
import com.github.cyvotia.mcp.agent.rpc.command.MCPServerAction
import com.github.cyvotia.style.Style
import com.intellij.codeInsight.codeVision.ui.model.ClickableRichTextCodeVisionEntry
import com.intellij.codeInsight.codeVision.ui.model.richText.RichText
import com.intellij.icons.AllIcons
import com.intellij.openapi.editor.Editor

/**
 * CodeVision provider that displays the "Start" button for MCP server actions.
 * Shown when server status is "stopped" or "unknown".
 */
class McpServerStartActionCodeVisionProvider : BaseMcpServerActionCodeVisionProvider() {
    companion object {
        const val PROVIDER_ID = "com.github.cyvotia.mcp.editor.McpServerStartAction"
    }

    override val id: String = PROVIDER_ID

    /**
     * These are exact string matches, so a server with status "error" gets no Start entry and gets
     * Restart instead. A "blocked" server gets neither.
     */
    override fun shouldShowForStatus(status: String, hasError: Boolean): Boolean {
        // Show start only for stopped or unknown status
        return status == "stopped" || status == "unknown"
    }

    override fun createEntry(
        serverName: String,
        serverStatus: String,
        hasError: Boolean,
        serverInfo: McpServerWithTools?,
        editor: Editor
    ): ClickableRichTextCodeVisionEntry {
        val start = RichText("Start")
        start.setForeColor(Style.Colors.followUp)

        // The click handler ignores its two arguments, so it sends the same action however the
        // entry is triggered.
        return ClickableRichTextCodeVisionEntry(
            id,
            start,
            { _, _ ->
                handleMCPServerAction(serverName, MCPServerAction.START)
            },
            AllIcons.Actions.Execute
        ).also { entry ->
            entry.showInMorePopup = false
        }
    }
}
