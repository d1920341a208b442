/*
 * Shows a plain, non-clickable line that counts an MCP server's tools, prompts and resources.
 * createEntry builds the text with buildCombinedText and returns null when the text is empty, so
 * no entry appears when serverInfo is null or every count is zero. shouldShowForStatus accepts
 * every status and error flag, so this provider never filters on server state.
 */
package com.github.cyvotia.mcp.editor

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.mcp.McpServerWithTools
import com.intellij.codeInsight.codeVision.ui.model.RichTextCodeVisionEntry
import com.intellij.codeInsight.codeVision.ui.model.richText.RichText
import com.intellij.openapi.editor.Editor

/**
 * CodeVision provider that displays MCP server information (tools, prompts, resources counts).
 */
class McpServerInfoCodeVisionProvider : BaseMcpServerActionCodeVisionProvider() {
    companion object {
        const val PROVIDER_ID = "com.github.cyvotia.mcp.editor.McpServerInfo"
    }

    override val id: String = PROVIDER_ID

    override fun shouldShowForStatus(status: String, hasError: Boolean): Boolean {
        // Always show server info
        return true
    }

    override fun createEntry(
        serverName: String,
        serverStatus: String,
        hasError: Boolean,
        serverInfo: McpServerWithTools?,
        editor: Editor
    ): RichTextCodeVisionEntry? {
        // Build combined text with server information
        val combinedText = buildCombinedText(serverInfo)
        if (combinedText.isEmpty()) {
            return null
        }

        return RichTextCodeVisionEntry(id, RichText(combinedText))
    }

    /**
     * Adds only the non-zero counts, in the order tools, prompts, resources, and joins them with
     * ", ". For example, 3 tools, 0 prompts, 2 resources and 1 resource template give the tools
     * text with 3 and then the resources text with 3.
     */
    private fun buildCombinedText(serverInfo: McpServerWithTools?): String {
        val parts = mutableListOf<String>()

        if (serverInfo != null) {
            // Add tools count
            val toolsCount = serverInfo.tools.size
            if (toolsCount > 0) {
                parts.add(CopilotBundle.get("copilot.mcp.server.info.tools.text", toolsCount))
            }

            // Add prompts count
            val promptsCount = serverInfo.prompts?.size ?: 0
            if (promptsCount > 0) {
                parts.add(CopilotBundle.get("copilot.mcp.server.info.prompts.text", promptsCount))
            }

            // Add resources count (use resources + resourceTemplates)
            val resourcesCount = (serverInfo.resources?.size ?: 0) + (serverInfo.resourceTemplates?.size ?: 0)
            if (resourcesCount > 0) {
                parts.add(CopilotBundle.get("copilot.mcp.server.info.resources.text", resourcesCount))
            }
        }

        return parts.joinToString(", ")
    }
}
