/*
 * Swing panel that stacks one row component per chat reference, top to bottom, in list order. The
 * constructor picks a builder per reference type. Each builder creates its component and adds it
 * to the panel inside runOnEdt, so the Swing change goes through the event thread.
 */
package com.github.cyvotia.chat.message.references

import com.github.cyvotia.platform.utils.runOnEdt
import com.intellij.openapi.project.Project
import com.intellij.util.ui.JBUI
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import javax.swing.BorderFactory
import javax.swing.JPanel

class ChatReferencesListPanel(
    private val project: Project,
    references: List<ChatReference>,
) : JPanel(GridBagLayout()) {

    /**
     * Shared by every add: RELATIVE gridy puts each component on a new row below the last, while
     * HORIZONTAL fill with weightx 1.0 stretches rows across the full width, 4 px apart.
     */
    private val gridBagConstraints = GridBagConstraints().apply {
        gridx = 0
        gridy = GridBagConstraints.RELATIVE
        fill = GridBagConstraints.HORIZONTAL
        weightx = 1.0
        insets = JBUI.insetsTop(4)
    }

    init {
        border = BorderFactory.createEmptyBorder()
        isOpaque = false

        references.forEach { reference ->
            when (reference) {
                is McpToolChatReference -> addMcpToolReference(reference)
                is FileChatReference -> addFileReference(reference)
                is WebSearchChatReference -> addWebSearchReference(reference)
                is DirectoryChatReference -> addDirectoryReference(reference)
            }
        }
    }

    private fun addFileReference(reference: FileChatReference) {
        // A null component result means no row is added for this reference.
        FileChatReferenceComponent(project, reference)?.let {
            runOnEdt { add(it, gridBagConstraints) }
        }
    }

    private fun addDirectoryReference(reference: DirectoryChatReference) {
        // from returns null unless the URI resolves to an existing directory, so unresolvable
        // entries are skipped silently.
        DirectoryReferenceComponent.from(project, reference)?.let {
            runOnEdt { add(it, gridBagConstraints) }
        }
    }

    private fun addWebSearchReference(reference: WebSearchChatReference) {
        val component = WebSearchChatReferenceComponent(reference)
        runOnEdt { add(component, gridBagConstraints) }
    }

    private fun addMcpToolReference(reference: McpToolChatReference) {
        // MCP tool references are shown as file rows built from their uri alone, with no range.
        val fileChatReference = FileChatReference(reference.uri)
        val component = FileChatReferenceComponent(project, fileChatReference)

        component?.let {
            runOnEdt { add(it, gridBagConstraints) }
        }
    }
}
