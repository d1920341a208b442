/*
 * Offers a clickable "Stop" code vision entry for MCP servers whose status is "running"; clicking
 * sends MCPServerAction.STOP for that server's name through the inherited handleMCPServerAction.
 */
package com.github.cyvotia.mcp.editor

import com.github.cyvotia.mcp.McpServerWithTools
import com.github.cyvotia.mcp.agent.rpc.command.MCPServerAction
import com.github.cyvotia.style.Style
import com.intellij.codeInsight.codeVision.ui.model.ClickableRichTextCodeVisionEntry
import com.intellij.codeInsight.codeVision.ui.model.richText.RichText
import com.intellij.openapi.editor.Editor

class McpServerStopActionCodeVisionProvider : BaseMcpServerActionCodeVisionProvider() {

    companion object {
        const val PROVIDER_ID = "com.github.cyvotia.mcp.editor.McpServerStopAction"
    }

    override val id: String = PROVIDER_ID

    override fun shouldShowForStatus(status: String, hasError: Boolean): Boolean {
        // Exact, case-sensitive match; hasError is not consulted, so a running server is offered
        // Stop even when it has an error.
        return status == "running"
    }

    override fun createEntry(
        serverName: String,
        serverStatus: String,
        hasError: Boolean,
        serverInfo: McpServerWithTools?,
        editor: Editor
    ): ClickableRichTextCodeVisionEntry {
        // Server is running, show Stop button
        val richText = RichText("Stop")
        richText.foreColor = Style.Colors.followUp
        // The click lambda ignores its mouse event and editor arguments and uses the captured
        // serverName, so each entry acts only on the server it was built for.
        val entry = ClickableRichTextCodeVisionEntry(
            id,
            richText,
            { mouseEvent, editorArg ->
                handleMCPServerAction(serverName, MCPServerAction.STOP)
            }
        )
        // Don't inline into More screen
        entry.showInMorePopup = false
        return entry
    }
}
