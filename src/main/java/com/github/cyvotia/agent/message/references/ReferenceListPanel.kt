/*
 * Stacks the reference chips of a chat message in one column. The constructor walks the references
 * in order and picks a builder by subtype. File, directory and tool references go through from()
 * factories and are skipped when these return null. A web search reference is always built. Each
 * add is wrapped in runOnEdt and uses the shared constraints, so every chip spans the full width.
 */
package com.github.cyvotia.agent.message.references

import com.github.cyvotia.chat.message.references.ChatReference
import com.github.cyvotia.chat.message.references.DirectoryChatReference
import com.github.cyvotia.chat.message.references.FileChatReference
import com.github.cyvotia.chat.message.references.McpToolChatReference
import com.github.cyvotia.chat.message.references.WebSearchChatReference
import com.github.cyvotia.platform.utils.runOnEdt
import com.intellij.openapi.project.Project
import com.intellij.util.ui.JBUI

import java.awt.GridBagConstraints
import java.awt.GridBagLayout

import javax.swing.BorderFactory
import javax.swing.JPanel

class ReferenceListPanel(private val project: Project, references: List<ChatReference>) :
    JPanel(GridBagLayout()) {

    /**
     * GridBagLayout copies the constraints on each add, so one shared instance is enough and later
     * changes to it would not move chips already added.
     */
    private val gridBagConstraints: GridBagConstraints

    init {
        // Transparent and borderless, so each chip's own rounded hover highlight shows against
        // whatever lies behind the panel.
        border = BorderFactory.createEmptyBorder()
        isOpaque = false
        // A single constraints object is shared by every add. With gridy RELATIVE, each chip
        // lands below the previous one in one full-width column, 4px apart.
        gridBagConstraints = GridBagConstraints().apply {
            gridx = 0
            gridy = GridBagConstraints.RELATIVE
            fill = GridBagConstraints.HORIZONTAL
            weightx = 1.0
            insets = JBUI.insetsTop(4)
        }

        // A reference of any other subtype matches no branch and is dropped, since the when has no
        // else.
        references.forEach {
            when (it) {
                is FileChatReference -> addFileReference(it)
                is DirectoryChatReference -> addDirectoryReference(it)
                is WebSearchChatReference -> addWebSearchReference(it)
                is McpToolChatReference -> addMcpToolReference(it)
            }
        }
    }

    private fun addFileReference(reference: FileChatReference) {
        // A null from from() means the URI did not resolve, so the reference is skipped with no
        // placeholder.
        val component = FileReferenceComponent.from(project, reference) ?: return
        runOnEdt { add(component, gridBagConstraints) }
    }

    private fun addDirectoryReference(reference: DirectoryChatReference) {
        val component = DirectoryReferenceComponent.from(project, reference) ?: return
        runOnEdt { add(component, gridBagConstraints) }
    }

    private fun addWebSearchReference(reference: WebSearchChatReference) {
        // Built directly with no null check, so each web search reference yields a chip.
        val component = WebSearchReferenceComponent(reference)
        runOnEdt { add(component, gridBagConstraints) }
    }

    private fun addMcpToolReference(reference: McpToolChatReference) {
        // As with files, a null result from from() skips the reference.
        val component = ToolReferenceComponent.from(project, reference) ?: return
        runOnEdt { add(component, gridBagConstraints) }
    }

}
