/*
 * Builds the Swing view of one agent chat message and, for query messages, the hover toolbar that
 * floats above it. The constructor fills the content from the message, highlights input tokens,
 * and for queries wraps the content in a right-aligned bubble inside an overlay whose top strip
 * holds a rounded hover panel. The hover panel is shown on mouse enter when the message's chat
 * mode allows it, and hidden once the pointer leaves the overlay's bounds. The fields
 * mainContentContainer, hoverPanelRef and overlayContainerRef are set only on the query path, so
 * for response and welcome messages the later calls that use them through ?. do nothing.
 */
package com.github.cyvotia.agent.message

import com.github.cyvotia.agent.CopilotAgentDataKeys
import com.github.cyvotia.agent.message.contentRender.MessageContentRendererFactory
import com.github.cyvotia.agent.tokens.ContextInputTokenSupport
import com.github.cyvotia.chat.conversation.agent.rpc.command.ModelInformation
import com.github.cyvotia.chat.input.ChatMode
import com.github.cyvotia.chat.panels.ActionButtonsPanel
import com.github.cyvotia.style.Style
import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.util.ui.JBUI

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.geom.RoundRectangle2D

import javax.swing.BorderFactory
import javax.swing.JEditorPane
import javax.swing.JPanel
import javax.swing.SwingUtilities
import javax.swing.text.StyledDocument

/**
 * Swing component representing a Copilot Agent Message.
 */
class CopilotAgentMessageComponent(project: Project, val message: CopilotAgentMessage, toolbarActions: List<AnAction> = listOf(),
    toolbarDeveloperActions: List<AnAction> = listOf()) : AbstractMessageComponent(project, toolbarActions, toolbarDeveloperActions) {

    /**
     * Holds the context view last added by renderUserMessageContext, so the next call can remove
     * it before adding a replacement.
     */
    private var contextComponent: Component? = null
    /**
     * Set only by buildBubbleContainer, so it stays null for response and welcome messages.
     */
    private var mainContentContainer: JPanel? = null
    private val contentRendererFactory = project.service<MessageContentRendererFactory>()
    private var hoverPanelRef: ActionButtonsPanel? = null
    private var topStripRef: JPanel? = null
    private var overlayContainerRef: JPanel? = null
    /**
     * Initial actions for the hover panel; updateToolbarActions may later swap them for a single
     * restore action.
     */
    private var hoverPanelActions = toolbarActions
    /**
     * Shared by every component in the overlay tree, so entering any child re-evaluates whether
     * the hover panel should show.
     */
    private val hoverShowHideListener = object : MouseAdapter() {
        override fun mouseEntered(e: MouseEvent) {
            updateHoverPanelVisibility(shouldShowHoverPanel())
        }

        // Exit events also fire when the pointer moves from one child to another, so the point is
        // mapped into overlay coordinates first. For example, on a 300x100 overlay, (250, 10)
        // stays shown, while (310, 20) falls outside the width and hides the panel.
        override fun mouseExited(e: MouseEvent) {
            val overlay = overlayContainerRef ?: return
            val point = SwingUtilities.convertPoint(e.component, e.point, overlay)
            val isInsideOverlay =
                point.x in 0 until overlay.width &&
                point.y in 0 until overlay.height
            if (!isInsideOverlay) updateHoverPanelVisibility(false)
        }
    }

    init {
        isOpaque = false

        // Lets actions that query this component's data context receive the message under the
        // MESSAGE key; any other key yields null.
        DataManager.registerDataProvider(this) { dataId ->
            if (CopilotAgentDataKeys.MESSAGE.`is`(dataId)) message else null
        }

        // Must run before buildBubbleContainer, which removes messageContentPanel from this
        // component and rewraps it.
        initialize(message.contents)

        // Walks the finished component tree on the event dispatch thread, so that Swing documents
        // are only touched there.
        runInEdt {
            highlightInputTokens(this)
        }

        when (message.type) {
            CopilotAgentMessageType.QUERY -> {
                buildBubbleContainer()
                installHoverOverlayForQuery()
            }
            CopilotAgentMessageType.RESPONSE, CopilotAgentMessageType.WELCOME -> {
                // no-op
            }
        }

        // Only queries get this call during construction; other message types rely on later
        // external calls.
        if (message.type == CopilotAgentMessageType.QUERY) {
            this.updateToolbarActions()
        }

        updateModelInformation(message.modelInformation)

        border = BorderFactory.createEmptyBorder()
    }

    /**
     * The hover panel's parent is the rounded hover container, which starts invisible, so both it
     * and the panel must be toggled for the buttons to appear.
     */
    private fun updateHoverPanelVisibility(visible: Boolean) {
        (hoverPanelRef?.parent as? JPanel)?.isVisible = visible
        hoverPanelRef?.isVisible = visible
        if (visible) hoverPanelRef?.update()
    }

    /**
     * A null or unrecognized chat mode falls to false. Agent and Edit show the panel only when a
     * restorable working set exists, while Ask always shows it.
     */
    private fun shouldShowHoverPanel(): Boolean {
        val mode = message.chatMode?.let(ChatMode.Companion::fromString)
        return when (mode) {
            ChatMode.Agent, ChatMode.Edit -> message.hasRestorableWorkingSet
            ChatMode.Ask -> true
            else -> false
        }
    }

    /**
     * Recurses through containers and highlights only editor panes with an HTML content type whose
     * document is a StyledDocument; other panes are skipped.
     */
    private fun highlightInputTokens(component: Component) {
        if (component is JEditorPane) {
            if (component.contentType.equals("text/html", true)) {
                val doc = component.document as? StyledDocument ?: return
                ContextInputTokenSupport.highlightInDocument(component, doc)
            }
        } else if (component is Container) {
            component.components.filterNotNull().forEach {
                highlightInputTokens(it)
            }
        }
    }

    /**
     * Moves messageContentPanel into a right-aligned bubble, then adds the bubble to a transparent
     * BorderLayout panel that becomes mainContentContainer.
     */
    private fun buildBubbleContainer() {
        remove(messageContentPanel)
        val bubble = MessageContentBubble.buildRightAlignedBubble(messageContentPanel, this.getFont(), this::getFontMetrics) { c ->
            MessageContentBubble.stripHorizontalPadding(c,
                setOf("com.github.cyvotia.agent.message.markdown.MarkdownPane"))
        }
        mainContentContainer = JPanel(BorderLayout()).apply {
            isOpaque = false
            add(bubble, BorderLayout.CENTER)
        }
        add(mainContentContainer, BorderLayout.CENTER)
    }

    /**
     * Builds an overlay with a fixed-height top strip at NORTH, holding the hover container at
     * EAST, and the bubble at CENTER. Adding mainContentContainer here moves it out of this
     * component, since an AWT component has only one parent.
     */
    private fun installHoverOverlayForQuery() {
        val initialHoverPanel = ActionButtonsPanel(hoverPanelActions).apply {
            isOpaque = false
            isVisible = true
            isEnabled = true
            border = BorderFactory.createEmptyBorder(0, 0, 0, 0)
        }
        hoverPanelRef = initialHoverPanel
        normalizeHoverButtonInsets(initialHoverPanel)
        val hoverContainer = object : JPanel(BorderLayout()) {
            init {
                isOpaque = false
                background = Style.Colors.MESSAGE_TOOLBAR_HOVER_BACKGROUND
                border = BorderFactory.createEmptyBorder(0, 0, 0, 0)
            }

            // Fills and outlines a rounded rectangle with a scaled 12 arc, sized width-1 by
            // height-1 so the outline stays inside the bounds. The previous antialiasing hint is
            // restored before the children paint.
            override fun paintComponent(g: Graphics) {
                val g2 = g as Graphics2D
                val oldAA = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING)
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                val arc = JBUI.scale(12).toFloat()
                val shape = RoundRectangle2D.Float(
                    0f,
                    0f,
                    (width - 1).toFloat(),
                    (height - 1).toFloat(),
                    arc,
                    arc
                )
                g2.color = background
                g2.fill(shape)
                g2.color = Style.Colors.SEPARATOR_COLOR
                g2.draw(shape)
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAA)
                super.paintComponent(g)
            }
        }.apply {
            // Starts hidden; only updateHoverPanelVisibility makes it appear.
            isVisible = false
            add(initialHoverPanel, BorderLayout.CENTER)
        }
        val overlayContainer = JPanel(BorderLayout()).apply { isOpaque = false }
        overlayContainerRef = overlayContainer
        // Pins the strip to a scaled 24 pixels tall, whatever its content asks for, so showing or
        // hiding the hover panel does not shift the bubble below it.
        val fixedHeight = JBUI.scale(24)
        val topStrip = object : JPanel(BorderLayout()) {
            init {
                isOpaque = false
                border = BorderFactory.createEmptyBorder(0, 0, 0, JBUI.scale(12))
            }

            override fun getPreferredSize(): Dimension {
                val base = super.getPreferredSize()
                return Dimension(base.width, fixedHeight)
            }

            override fun getMinimumSize(): Dimension = Dimension(0, fixedHeight)
            override fun getMaximumSize(): Dimension = Dimension(Int.MAX_VALUE, fixedHeight)
        }.apply {
            add(hoverContainer, BorderLayout.EAST)
        }
        topStripRef = topStrip
        overlayContainer.add(topStrip, BorderLayout.NORTH)
        overlayContainer.add(mainContentContainer, BorderLayout.CENTER)
        // Attaches the hover listener only to components present at this moment; components added
        // later to the tree do not receive it.
        attachRecursive(overlayContainer)
        initialHoverPanel.addMouseListener(hoverShowHideListener)
        add(overlayContainer, BorderLayout.CENTER)
    }

    /**
     * The main toolbar is empty for queries and welcome messages and holds a copy of
     * toolbarActions for responses. A query with a restorable working set additionally gets a
     * single RestoreAction in its hover panel. All of this runs on the event dispatch thread.
     */
    fun updateToolbarActions() {
        runInEdt {
            val computedActions = when (message.type) {
                CopilotAgentMessageType.QUERY, CopilotAgentMessageType.WELCOME -> emptyList()
                CopilotAgentMessageType.RESPONSE -> toolbarActions.toList()
            }
            replaceToolbarActions(computedActions)
            if (message.type == CopilotAgentMessageType.QUERY && message.hasRestorableWorkingSet) {
                hoverPanelRef?.replaceToolbarActions(listOf(RestoreAction(message, this)))
                normalizeHoverButtonInsets(hoverPanelRef)
            }
        }
    }

    /**
     * Produces text such as "ModelA · 2x" from name "ModelA" and multiplier "2"; a null info, or a
     * blank or null field, gives null.
     */
    fun updateModelInformation(modelInformation: ModelInformation?) {
        val modelInfo = when {
            modelInformation == null -> null
            modelInformation.modelName.isNullOrBlank() ||
                modelInformation.modelBillingMultiplier.isNullOrBlank() -> null
            else -> modelInformation.modelName + " \u00b7 " +
                modelInformation.modelBillingMultiplier + "x"
        }
        replaceModelInformation(modelInfo)
    }

    /**
     * Replaces each ActionButton child's border with an empty one, then revalidates and repaints
     * so the new insets take effect; a null panel is ignored.
     */
    private fun normalizeHoverButtonInsets(panel: ActionButtonsPanel?) {
        panel ?: return
        panel.components.filterIsInstance<ActionButton>().forEachIndexed { index, btn ->
            val left = if (index == 0) 0 else JBUI.scale(0)
            btn.border = BorderFactory.createEmptyBorder(0, left, 0, 0)
        }
        panel.revalidate()
        panel.repaint()
    }

    /**
     * Removes any previous context view, then adds the newly rendered one at SOUTH of the main
     * container. A null context, a missing renderer or a null render result leaves nothing added,
     * and layout is refreshed only when something was removed or added.
     */
    fun renderUserMessageContext(userMessageContext: MessageContent.UserMessageContext?) {
        var uiChanged = false

        contextComponent?.let {
            mainContentContainer?.remove(it)
            contextComponent = null
            uiChanged = true
        }

        if (userMessageContext != null) {
            val renderer = contentRendererFactory.getRenderer(userMessageContext)
            renderer?.render(userMessageContext)?.let { contextComp ->
                mainContentContainer?.add(contextComp, BorderLayout.SOUTH)
                contextComponent = contextComp
                uiChanged = true
            }
        }

        if (uiChanged) {
            mainContentContainer?.revalidate()
            mainContentContainer?.repaint()
        }
    }

    /**
     * Depth-first walk that adds the shared hover listener to the component and all of its
     * descendants.
     */
    private fun attachRecursive(c: Component) {
        c.addMouseListener(hoverShowHideListener)
        if (c is Container) c.components.forEach { attachRecursive(it) }
    }
}
