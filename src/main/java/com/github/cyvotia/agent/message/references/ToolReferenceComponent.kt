/*
 * Shows a referenced tool file as a clickable chip in a chat message, labeled with the file name
 * minus its ".tool-type" suffix. The companion factories turn a reference URI into a VirtualFile
 * and build a chip only when isMcpTool accepts that file; otherwise they return null. The init
 * block reads the tool name, server and description stored as user data on the file to build an
 * HTML tooltip. Clicking opens the file in an editor. If the file no longer exists or fails to
 * open, the chip becomes a missing-reference warning.
 */
package com.github.cyvotia.agent.message.references

import com.github.cyvotia.chat.message.references.FileChatReference
import com.github.cyvotia.chat.message.references.McpToolChatReference
import com.github.cyvotia.context.references.components.ToolReferenceComponent.Companion.MCP_TOOL_DESCRIPTION_KEY
import com.github.cyvotia.context.references.components.ToolReferenceComponent.Companion.MCP_TOOL_NAME_KEY
import com.github.cyvotia.context.references.components.ToolReferenceComponent.Companion.MCP_TOOL_SERVER_KEY
import com.github.cyvotia.context.references.components.isMcpTool
import com.github.cyvotia.platform.utils.runOnEdt
import com.github.cyvotia.platform.utils.toVirtualFileByUrlOrNull
import com.github.cyvotia.ui.component.update
import com.intellij.icons.AllIcons
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VirtualFile

import java.awt.event.MouseEvent

import javax.swing.JLabel

/**
 * Tool reference component.
 * Click to open the tool file in Editor.
 */
class ToolReferenceComponent(
    private val project: Project,
    private val file: VirtualFile,
) : AbstractReferenceComponent(
    icon = AllIcons.General.ExternalTools,
    text = file.name.removeSuffix(".tool-type")
) {
    init {
        initialize()

        // The name stored as user data wins over the file name; without it, a file named
        // "search.tool-type" gives "search".
        val toolName = file.getUserData(MCP_TOOL_NAME_KEY) ?: file.name.removeSuffix(".tool-type")
        val server = file.getUserData(MCP_TOOL_SERVER_KEY)
        val desc = file.getUserData(MCP_TOOL_DESCRIPTION_KEY)

        // Each value is XML-escaped, so a < or & in tool metadata cannot break the HTML. The
        // server and description lines are left out when they are null or blank.
        toolTipText = buildString {
            append("<html>Tool: ").append(StringUtil.escapeXmlEntities(toolName))
            if (!server.isNullOrBlank()) append("<br>Server: ").append(StringUtil.escapeXmlEntities(server))
            if (!desc.isNullOrBlank()) append("<br>").append(StringUtil.escapeXmlEntities(desc))
        }
    }
    override fun mouseClicked(e: MouseEvent) = runOnEdt {
        // Ignores the click once the project is disposed, because the editor manager is looked up
        // through the project.
        if (project.isDisposed) return@runOnEdt

        if (!file.exists()) {
            // Add missing reference component
            setMissingReference()
            return@runOnEdt
        }

        // Any exception thrown while opening the editor is caught here and shown as a missing
        // reference, so it does not escape the click handler.
        runCatching {
            FileEditorManager.getInstance(project).openEditor(
                OpenFileDescriptor(project, file, 0, 0), true
            ) ?: error("File editor not found for file $file")
        }.onFailure {
            setMissingReference()
        }
    }

    /**
     * Clears the chip's icon and text, adds a warning icon and label, then refreshes it. Nothing
     * in this class restores the original contents.
     */
    private fun setMissingReference() {
        this.removeAll()
        this.add(JLabel(AllIcons.General.Warning))
        this.add(JLabel("(Missing) Missing reference"))
        this.update()
    }

    companion object {
        /**
         * Returns null when the URI does not resolve to a file or when isMcpTool rejects the file.
         */
        fun from(project: Project, reference: FileChatReference): ToolReferenceComponent? {
            val file = reference.uri.toVirtualFileByUrlOrNull() ?: return null

            if (!file.isMcpTool()) return null

            return ToolReferenceComponent(project, file)
        }

        /**
         * Applies the same two checks as the FileChatReference overload.
         */
        fun from(project: Project, reference: McpToolChatReference): ToolReferenceComponent? {
            val file = reference.uri.toVirtualFileByUrlOrNull() ?: return null

            if (!file.isMcpTool()) return null

            return ToolReferenceComponent(project, file)
        }
    }
}
