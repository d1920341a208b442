/*
 * Shows a grey, non-clickable "Starting..." code vision label for an MCP server by overriding the
 * base provider's status test and entry builder.
 */
package com.github.cyvotia.mcp.editor

import com.github.cyvotia.mcp.McpServerWithTools
import com.intellij.codeInsight.codeVision.ui.model.RichTextCodeVisionEntry
import com.intellij.codeInsight.codeVision.ui.model.richText.RichText
import com.intellij.openapi.editor.Editor
import com.intellij.ui.JBColor

class McpServerStartingStatusCodeVisionProvider : BaseMcpServerActionCodeVisionProvider() {

    companion object {
        const val PROVIDER_ID = "com.github.cyvotia.mcp.editor.McpServerStartingStatus"
    }

    override val id: String = PROVIDER_ID

    override fun shouldShowForStatus(status: String, hasError: Boolean): Boolean {
        // Exact, case-sensitive match; hasError is ignored, so a server reported as "starting"
        // with an error still gets this label.
        return status == "starting"
    }

    override fun createEntry(
        serverName: String,
        serverStatus: String,
        hasError: Boolean,
        serverInfo: McpServerWithTools?,
        editor: Editor
    ): RichTextCodeVisionEntry {
        // Server is starting, show a non-clickable status
        val richText = RichText("Starting...")
        richText.foreColor = JBColor.GRAY
        // A plain RichTextCodeVisionEntry has no click handler, so the label only reports status.
        return RichTextCodeVisionEntry(id, richText)
    }
}
