/*
 * Offers a clickable "Error" code vision entry with the platform error icon for MCP servers whose
 * status is "error"; clicking calls the inherited openMcpLogToolWindowAndSelectServer with that
 * server's name.
 */
package com.github.cyvotia.mcp.editor

import com.github.cyvotia.mcp.McpServerWithTools
import com.github.cyvotia.style.Style
import com.intellij.codeInsight.codeVision.ui.model.ClickableRichTextCodeVisionEntry
import com.intellij.codeInsight.codeVision.ui.model.richText.RichText
import com.intellij.icons.AllIcons
import com.intellij.openapi.editor.Editor

class McpServerViewErrorActionCodeVisionProvider : BaseMcpServerActionCodeVisionProvider() {

    companion object {
        const val PROVIDER_ID = "com.github.cyvotia.mcp.editor.McpServerViewErrorAction"
    }

    override val id: String = PROVIDER_ID

    override fun shouldShowForStatus(status: String, hasError: Boolean): Boolean {
        // Only the status string decides: a server with hasError set but any other status gets no
        // entry from this provider.
        return status == "error"
    }

    override fun createEntry(
        serverName: String,
        serverStatus: String,
        hasError: Boolean,
        serverInfo: McpServerWithTools?,
        editor: Editor
    ): ClickableRichTextCodeVisionEntry {
        // Server is in error state, show Error button that opens the server log
        val richText = RichText("Error")
        richText.foreColor = Style.Colors.CodeVision.errorForeground
        // Both click arguments are discarded and the captured serverName picks the server; icon is
        // passed by name alongside onClick.
        val entry = ClickableRichTextCodeVisionEntry(
            id,
            richText,
            onClick = { _, _ -> openMcpLogToolWindowAndSelectServer(serverName) },
            icon = AllIcons.General.Error
        )
        // Don't inline into More screen
        entry.showInMorePopup = false
        return entry
    }
}
