/*
 * Adds a clickable "Running" badge with a check icon when a server's status is exactly "running".
 * Clicking it calls openMcpLogToolWindowAndSelectServer with the server name captured when the
 * entry was built.
 */
package com.github.cyvotia.mcp.editor

import com.github.cyvotia.mcp.McpServerWithTools
import com.github.cyvotia.style.Style
import com.intellij.codeInsight.codeVision.ui.model.ClickableRichTextCodeVisionEntry
import com.intellij.codeInsight.codeVision.ui.model.richText.RichText
import com.intellij.icons.AllIcons
import com.intellij.openapi.editor.Editor

/**
 * CodeVision provider that displays the "Running" status badge for MCP servers.
 * When clicked, opens the MCP Log tool window.
 */
class McpServerRunningStatusCodeVisionProvider : BaseMcpServerActionCodeVisionProvider() {
    companion object {
        const val PROVIDER_ID = "com.github.cyvotia.mcp.editor.McpServerRunningStatus"
    }

    override val id: String = PROVIDER_ID

    /**
     * A running server gets both this badge and the Restart entry, while a server with status
     * "error" gets only Restart.
     */
    override fun shouldShowForStatus(status: String, hasError: Boolean): Boolean {
        // Show "Running" status badge only for running servers
        return status == "running"
    }

    override fun createEntry(
        serverName: String,
        serverStatus: String,
        hasError: Boolean,
        serverInfo: McpServerWithTools?,
        editor: Editor
    ): ClickableRichTextCodeVisionEntry {
        val runningStatus = RichText("Running")
        runningStatus.setForeColor(Style.Colors.followUp)

        // The icon is the fourth positional argument, after the click handler, and the tooltip is
        // passed by name.
        return ClickableRichTextCodeVisionEntry(
            id,
            runningStatus,
            { _, _ ->
                openMcpLogToolWindowAndSelectServer(serverName)
            },
            AllIcons.General.InspectionsOK,
            tooltip = "View MCP runtime logs"
        ).also { entry ->
            entry.showInMorePopup = false
        }
    }
}
