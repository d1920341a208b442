/*
 * Builds a ReferencesPanel for references content and subscribes it to later reference changes.
 * The same panel is then refilled in place rather than replaced.
 */
package com.github.cyvotia.agent.message.contentRender

import com.github.cyvotia.agent.message.MessageContent
import com.github.cyvotia.style.Style
import com.intellij.openapi.project.Project
import java.awt.Component

/**
 * Renderer for References content type.
 * This renderer displays a panel of references that can be collapsed/expanded.
 */
class ReferencesRenderer(private val project: Project): MessageContentRenderer<MessageContent.References> {
    override val contentType = MessageContent.References::class.java
    override fun render(content: MessageContent.References): Component {
        val references = content.references
        val panel = ReferencesPanel(project, references)
        // This repeats the border that the panel's own init already sets.
        panel.border = Style.Borders.referencesCollapsiblePanelBorder

        // A null new list is ignored, so the previous references stay shown.
        content.addReferencesChangeListener { _, newReferences ->
            newReferences?.let { refs ->
                panel.updateContent(refs)
            }
        }

        return panel
    }
}
