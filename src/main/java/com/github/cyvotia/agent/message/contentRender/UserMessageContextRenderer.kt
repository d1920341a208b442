/*
 * Shows the references attached to a user message as a right-aligned, wrapping row of reference
 * components. Each file, directory or MCP tool reference is resolved to a VirtualFile through its
 * URI and passed to ReferenceComponentFactory. An MCP tool whose URI is not found gets a read-only
 * in-memory file instead. A repeated URI produces only one component, and the panel is hidden when
 * the message has no references.
 */
package com.github.cyvotia.agent.message.contentRender

import com.github.cyvotia.agent.message.MessageContent
import com.github.cyvotia.chat.message.references.ChatReference
import com.github.cyvotia.chat.message.references.DirectoryChatReference
import com.github.cyvotia.chat.message.references.FileChatReference
import com.github.cyvotia.chat.message.references.McpToolChatReference
import com.github.cyvotia.context.references.components.ReferenceComponentFactory
import com.github.cyvotia.context.references.components.ReferenceType
import com.github.cyvotia.context.references.components.ToolReferenceComponent
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.testFramework.LightVirtualFile
import com.intellij.util.ui.WrapLayout
import java.awt.Component
import java.awt.FlowLayout
import javax.swing.BorderFactory
import javax.swing.JPanel

class UserMessageContextRenderer(private val project: Project) :
    MessageContentRenderer<MessageContent.UserMessageContext> {
    override val contentType: Class<MessageContent.UserMessageContext>
        get() = MessageContent.UserMessageContext::class.java

    override fun render(content: MessageContent.UserMessageContext): Component {
        return JPanel().apply {
            // Components flow right-aligned and wrap onto new rows, with 4 px gaps between them.
            layout = WrapLayout(FlowLayout.RIGHT, 4, 4)
            // The outer border's negative top inset pulls the panel up 4 px, and the inner border
            // adds 10 px below and 6 px on the right.
            border = BorderFactory.createCompoundBorder(
                BorderFactory.createEmptyBorder(-4, 0, 0, 0),
                BorderFactory.createEmptyBorder(0, 0, 10, 6)
            )
            alignmentX = Component.RIGHT_ALIGNMENT
            isOpaque = false
            background = null
            updateContent(this, content.references)
        }
    }

    private fun updateContent(panel: JPanel, references: List<ChatReference>) {
        // Holds the URIs already shown, so the same URI referenced twice yields a single
        // component.
        val addedFileUris = mutableSetOf<String>()

        // Reference types other than file, directory and MCP tool resolve to null and are skipped.
        references.forEach { reference ->
            val file: VirtualFile? = when (reference) {
                is FileChatReference -> VirtualFileManager.getInstance().findFileByUrl(reference.uri)
                is DirectoryChatReference -> VirtualFileManager.getInstance().findFileByUrl(reference.uri)
                is McpToolChatReference -> VirtualFileManager.getInstance().findFileByUrl(reference.uri)
                    ?: createSyntheticMcpToolFile(reference)
                else -> null
            }

            val fileUri = when (reference) {
                is FileChatReference -> reference.uri
                is DirectoryChatReference -> reference.uri
                is McpToolChatReference -> reference.uri
                else -> null
            }

            // The set is only updated when both values are non-null. A file or directory URL that
            // the VFS cannot find is therefore skipped without claiming its URI, and add returns
            // false for a URI already shown.
            if (file != null && fileUri != null && addedFileUris.add(fileUri)) {
                val component = ReferenceComponentFactory.create(
                    file, project,
                    ReferenceType.AGENT,
                    false, true
                )
                panel.add(component)
            }
        }

        // Visibility follows the input list rather than the components added. A non-empty list
        // whose references all fail to resolve still shows an empty panel.
        panel.isVisible = references.isNotEmpty()
    }

    /**
     * Create a read-only LightVirtualFile for an MCP tool reference that cannot be found
     * as a real VFS file. The file contains a small JSON-like representation of the tool
     * and its name uses a .tool-type extension.
     */
    private fun createSyntheticMcpToolFile(reference: McpToolChatReference): LightVirtualFile {
        // For example, with name null and a URI ending in "/search", the file is named
        // "search.tool-type".
        val name = (reference.name ?: deriveNameFromUri(reference.uri)) + ".tool-type"
        // Each line is written only when its field is non-null, so a reference with no server,
        // name or description gives just the two braces.
        val content = buildString {
            append("{\n")
            reference.server?.let { append("  \"server\": \"$it\",\n") }
            reference.name?.let { append("  \"tool\": \"$it\",\n") }
            reference.description?.let { append("  \"description\": \"$it\"\n") }
            append("}\n")
        }
        val file = LightVirtualFile(name, content)
        file.isWritable = false

        // attach the tool metadata to the file
        reference.server?.let { file.putUserData(ToolReferenceComponent.MCP_TOOL_SERVER_KEY, it) }
        reference.name?.let { file.putUserData(ToolReferenceComponent.MCP_TOOL_NAME_KEY, it) }
        reference.description?.let { file.putUserData(ToolReferenceComponent.MCP_TOOL_DESCRIPTION_KEY, it) }

        return file
    }

    private fun deriveNameFromUri(uri: String): String {
        // Returns the text after the last slash, or the whole URI if it contains none.
        return uri.substringAfterLast('/')
    }
}
