package com.github.cyvotia.mcp.editor

import com.github.cyvotia.mcp.McpServerWithTools
import com.intellij.codeInsight.codeVision.ui.model.RichTextCodeVisionEntry
import com.intellij.codeInsight.codeVision.ui.model.richText.RichText
import com.intellij.openapi.editor.Editor
import com.intellij.ui.JBColor

/**
 * Displays blocked server status.
 *
 * This provider shows for servers with "blocked" status.
 * The entry displays a gray "Blocked" label; its tooltip shows the
 * server's registry info or states that the server is blocked by policy.
 */
class McpServerBlockedStatusCodeVisionProvider : BaseMcpServerActionCodeVisionProvider() {
    companion object {
        const val PROVIDER_ID = "com.github.cyvotia.mcp.editor.McpServerBlockedStatus"
    }

    override val id = PROVIDER_ID

    /**
     * Only the exact status "blocked" shows this entry; hasError plays no part.
     */
    override fun shouldShowForStatus(status: String, hasError: Boolean) = status == "blocked"

    override fun createEntry(
        serverName: String,
        serverStatus: String,
        hasError: Boolean,
        serverInfo: McpServerWithTools?,
        editor: Editor
    ): RichTextCodeVisionEntry {
        // The gray label marks the server as inactive rather than erroring.
        val richText = RichText("Blocked").apply {
            foreColor = JBColor.GRAY
        }

        // Registry info is preferred when present. Otherwise the tooltip states that the server is
        // blocked by policy.
        val tooltip = serverInfo?.registryInfo ?: "Server is blocked by policy"

        // The entry has no click action; it only shows the label and tooltip.
        return RichTextCodeVisionEntry(id, richText, tooltip = tooltip)
    }
}
