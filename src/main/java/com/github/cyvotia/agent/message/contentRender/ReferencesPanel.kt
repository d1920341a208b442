/*
 * Shows a message's references in a collapsible panel. The header label shows the reference count
 * and the body holds a ReferenceListPanel. Each updateContent rebuilds both and hides the panel
 * while the list is empty.
 */
package com.github.cyvotia.agent.message.contentRender

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.agent.message.references.ReferenceListPanel
import com.github.cyvotia.chat.message.references.ChatReference
import com.github.cyvotia.chat.panels.CollapsiblePanel
import com.github.cyvotia.style.Style
import com.intellij.openapi.project.Project
import javax.swing.BorderFactory
import javax.swing.JLabel

/**
 * Collapsible panel listing the references of a message; hidden while the list is empty.
 */
internal class ReferencesPanel(
    private val project: Project,
    references: List<ChatReference>,
) : CollapsiblePanel(referencesLabel(references.size)) {

    init {
        this.border = Style.Borders.referencesCollapsiblePanelBorder
        // The first update builds the body and replaces the plain title given to the superclass
        // with a styled label.
        updateContent(references)
    }

    fun updateContent(references: List<ChatReference>) {
        // Clearing first stops repeated updates from stacking old lists in the body.
        contentPanel.removeAll()
        updateTriggerComponent(references)
        addContent(ReferenceListPanel(project, references))
        isVisible = references.isNotEmpty()
        revalidate()
        repaint()
    }

    fun updateTriggerComponent(references: List<ChatReference>) {
        setTriggerComponent(JLabel(referencesLabel(references.size)).apply {
            isOpaque = false
            this.border = BorderFactory.createEmptyBorder(0, 5, 0, 0)
            foreground = Style.Colors.SECONDARY_TEXT
        })
    }

    companion object {
        /**
         * This sits in the companion object because the superclass constructor argument calls it
         * before the instance exists.
         */
        private fun referencesLabel(size: Int): String =
            CopilotBundle.get("copilot.chat.message.references.text", size)
    }
}
