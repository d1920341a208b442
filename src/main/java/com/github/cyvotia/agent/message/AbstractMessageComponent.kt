/*
 * A Swing panel base that shows a list of message contents in a center panel, with a bottom line
 * panel in the south. Each content is turned into a component by a project-level renderer factory.
 * Subclasses call initialize once to render the starting contents and add both panels. After that,
 * renderContents swaps the rendered children and reuses components for contents that are still
 * present. Toolbar action lists are kept here and pushed to the bottom line panel, which is built
 * lazily the first time it is touched.
 */
package com.github.cyvotia.agent.message

import com.github.cyvotia.agent.message.contentRender.MessageContentRendererFactory
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import javax.swing.JPanel

abstract class AbstractMessageComponent(
    private val project: Project,
    toolbarActions: List<AnAction> = listOf(),
    toolbarDeveloperActions: List<AnAction> = listOf()
) : JPanel() {

    protected var toolbarActions: List<AnAction> = toolbarActions
        private set

    protected var toolbarDeveloperActions: List<AnAction> = toolbarDeveloperActions
        private set

    /**
     * The contents whose components are in messageContentPanel right now, in the same order, so
     * that entry i matches child i; the reuse step relies on that.
     */
    private var lastContents: List<MessageContent> = listOf()

    private val contentRendererFactory: MessageContentRendererFactory

    protected val messageContentPanel: MessageContentPanel = MessageContentPanel()

    /**
     * Built with whatever action lists are current when it is first touched.
     */
    protected val bottomLinePanel by lazy {
        BottomLinePanel(toolbarActions, toolbarDeveloperActions)
    }

    init {
        layout = BorderLayout()
        contentRendererFactory = project.service()
    }

    /**
     * If developerActions is left out, the current developer actions are kept.
     */
    fun replaceToolbarActions(actions: List<AnAction>, developerActions: List<AnAction> = toolbarDeveloperActions) {
        this.toolbarActions = actions
        this.toolbarDeveloperActions = developerActions
        bottomLinePanel.replaceToolbarActions(this.toolbarActions, this.toolbarDeveloperActions)
    }

    fun replaceModelInformation(modelInformation: String?) {
        bottomLinePanel.replaceModelInformation(modelInformation)
    }

    protected fun initialize(contents: Iterable<MessageContent> = listOf()) {
        renderContents(contents)
        add(messageContentPanel, BorderLayout.CENTER)
        add(bottomLinePanel, BorderLayout.SOUTH)
    }

    fun renderContents(contents: Iterable<MessageContent>) {
        val oldContents = lastContents
        val newContents = contents.toList()
        // Nothing is rebuilt when the new list equals the last rendered one, element by element.
        if (oldContents.size == newContents.size && oldContents.zip(newContents).all { it.first == it.second }) {
            return
        }
        val intersection = oldContents.intersect(newContents)
        // Reuse components already rendered for contents that are still present
        val alreadyRendered = synchronized(messageContentPanel.treeLock) {
            // If the child count no longer matches lastContents, indexes can't be trusted, so
            // nothing is reused and every content is rendered again.
            if (oldContents.size != messageContentPanel.componentCount)
                mapOf()
            else
                oldContents.withIndex().filter { intersection.contains(it.value) }
                    .filter { it.index < messageContentPanel.componentCount }
                    .associate { Pair(it.value, messageContentPanel.getComponent(it.index)) }
        }
        // Contents with no renderer, or whose renderer returns null, are dropped. Example: old [A,
        // B] and new [A, B, C], where C has no renderer, gives [A, B].
        val newContentWithComponents = newContents.mapNotNull {
            val component = alreadyRendered[it]
            if (component != null)
                Pair(it, component)
            else contentRendererFactory.getRenderer(it)?.render(it)?.let { comp -> Pair(it, comp) }
        }
        // A result equal to what is shown (as in the [A, B] example) leaves the panel untouched.
        if (oldContents.size == newContentWithComponents.size && oldContents.zip(newContentWithComponents.map { it.first }).all { it.first == it.second }) {
            return
        }
        messageContentPanel.removeAll()
        newContentWithComponents.forEach { (_, comp) -> messageContentPanel.add(comp) }
        lastContents = newContentWithComponents.map { it.first }
        // Revalidate lays out the new children and repaint redraws them.
        messageContentPanel.revalidate()
        messageContentPanel.repaint()
    }
}
