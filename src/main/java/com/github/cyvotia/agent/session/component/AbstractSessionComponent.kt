/*
 * Lays out an agent session panel: an optional toolbar on top, and a vertical splitter with the
 * scrolling message list above and, below it, a content-exclusion notice, the optional
 * suggest-next panel and the input panel. Subclasses supply the toolbar, project and panels, then
 * call initialize to assemble them. Calls that add or remove messages run on the event dispatch
 * thread and refresh the toolbar buttons afterwards. A scroll request arms one shared listener
 * that moves the vertical scrollbar to its maximum on that scrollbar's next adjustment.
 */
package com.github.cyvotia.agent.session.component

import com.github.cyvotia.UiKindType
import com.github.cyvotia.agent.input.ChatSuggestNextPanel
import com.github.cyvotia.chat.contentExclusion.ContentExclusionInfoPanel
import com.github.cyvotia.chat.panels.VerticalStackWrappingPanel
import com.github.cyvotia.chat.session.component.ChatSessionToolBarComponent
import com.github.cyvotia.context.listeners.DragAndDropCoordinator
import com.github.cyvotia.settings.CopilotApplicationSettings
import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.manager.StickyScrollingManager
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.project.Project
import com.intellij.ui.OnePixelSplitter
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.util.preferredWidth
import com.intellij.util.application
import java.awt.Adjustable
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import java.awt.event.AdjustmentEvent
import java.awt.event.AdjustmentListener
import java.beans.PropertyChangeListener
import javax.swing.BoxLayout
import javax.swing.JPanel
import javax.swing.UIManager
import kotlin.math.max

abstract class AbstractSessionComponent : JPanel(BorderLayout()) {
    abstract val toolbarPanel: ChatSessionToolBarComponent?
    abstract val project: Project

    protected val messagesPanel: JPanel = VerticalStackWrappingPanel()
    val messageComponents get() = messagesPanel.components

    abstract val inputPanel: JPanel
    abstract val chatSuggestNextPanel: ChatSuggestNextPanel?

    protected val scrollPane: JBScrollPane by lazy {
        JBScrollPane(messagesPanel).apply {
            isOpaque = false
            this.viewport.isOpaque = false
            border = Style.Borders.chatMessageScrollPaneBorder
        }
    }

    protected val stickyScrollingManager =
        StickyScrollingManager(messagesPanel, scrollPane, CopilotApplicationSettings.settings().enableAutoScrollToBottom)

    val dragAndDropFileListener  by lazy {
        DragAndDropCoordinator(project, UiKindType.AGENT)
    }

    /**
     * Reads the abstract inputPanel and chatSuggestNextPanel on first access, which happens in
     * initialize, so subclasses must have them ready first; 0.8 gives the message list most of the
     * height.
     */
    private val splitter by lazy {
        OnePixelSplitter(true, "copilot.agent.session.splitter", 0.8f).also {
            it.firstComponent = scrollPane
            it.secondComponent = JPanel(BorderLayout()).apply {
                isOpaque = false
                add(JPanel().apply {
                    isOpaque = false
                    layout = BoxLayout(this, BoxLayout.Y_AXIS)
                    add(ContentExclusionInfoPanel())
                    chatSuggestNextPanel?.let { add(it) }
                }, BorderLayout.NORTH)
                add(inputPanel, BorderLayout.CENTER)
            }
            it.setHonorComponentsMinimumSize(true)
        }
    }

    /**
     * Resets the border on a look-and-feel change, so the scroll pane takes the border for the new
     * look and feel.
     */
    private val lookAndFeelListener = PropertyChangeListener { evt ->
        if ("lookAndFeel" == evt.propertyName ) {
            scrollPane.border = Style.Borders.chatMessageScrollPaneBorder
        }
    }

    /**
     * The listener is registered only while the panel is attached; the border is re-read on each
     * attach in case the look and feel changed while detached.
     */
    override fun addNotify() {
        super.addNotify()
        scrollPane.border = Style.Borders.chatMessageScrollPaneBorder
        UIManager.addPropertyChangeListener(lookAndFeelListener)
    }

    override fun removeNotify() {
        UIManager.removePropertyChangeListener(lookAndFeelListener)
        super.removeNotify()
    }

    /**
     * Call once, after the abstract members are set; drag-and-drop wiring covers only children
     * present now, so the toolbar and splitter are added first.
     */
    protected fun initialize() {
        toolbarPanel?.let { add(it, BorderLayout.NORTH) }
        add(splitter, BorderLayout.CENTER)

        dragAndDropFileListener.addDragAndDropListenerToAllChildren(this)
        scrollPane.verticalScrollBar.addAdjustmentListener(ScrollMessageToTop)
    }

    /**
     * Width is the larger of the minimum width and the input panel's preferred width, e.g. 300 and
     * 420 give 420; height comes from the normal layout.
     */
    override fun getPreferredSize(): Dimension {
        val width = max(minimumSize.width, inputPanel.preferredWidth)
        return Dimension(width, super.getPreferredSize().height)
    }

    /**
     * Add a message component to the messages panel.
     */
    fun addMessage(message: Component) {
        // runInEdt runs at once on the event dispatch thread and schedules otherwise; afterwards
        // the toolbar buttons re-evaluate their state.
        runInEdt {
            messagesPanel.add(message)
            messagesPanel.revalidate()
            messagesPanel.repaint()

            updateToolBar()
        }
    }

    /**
     * Remove a message component from the messages panel.
     */
    fun removeMessage(message: Component) {
        runInEdt {
            messagesPanel.remove(message)
            messagesPanel.revalidate()
            messagesPanel.repaint()

            updateToolBar()
        }
    }

    fun removeMessagesIf(predicate: (Component) -> Boolean) {
        runInEdt {
            // filter builds a separate list first, so removing does not disturb the iteration.
            messagesPanel.components
                .filter(predicate)
                .forEach { messagesPanel.remove(it) }
            messagesPanel.revalidate()
            messagesPanel.repaint()

            updateToolBar()
        }
    }

    /**
     * With no toolbar the list is empty and nothing is updated.
     */
    fun updateToolBar() {
        (toolbarPanel?.toolbarActionSection?.components?.filterIsInstance<ActionButton>() ?: emptyList())
            .forEach(ActionButton::update)
    }

    /**
     * One-shot: triggerScrollToTop arms it for one scrollbar, and that scrollbar's next adjustment
     * moves the value to its maximum.
     */
    protected object ScrollMessageToTop : AdjustmentListener {
        /**
         * This is a single object, so its state is shared by every session component.
         */
        private var isAdjusting = false
        private var shouldScrollToTop = false
        private var target: Adjustable? = null

        fun triggerScrollToTop(scrollbar: Adjustable) {
            target = scrollbar
            shouldScrollToTop = true
        }

        override fun adjustmentValueChanged(e: AdjustmentEvent) {
            // Ignores events caused by its own value change until the deferred call has run.
            if (isAdjusting) return
            if (!shouldScrollToTop) return
            // Only the scrollbar passed to triggerScrollToTop fires the move.
            if (e.adjustable !== target) return

            val scrollbar = e.adjustable
            isAdjusting = true
            shouldScrollToTop = false

            application.invokeLater {
                scrollbar.value = scrollbar.maximum
                isAdjusting = false
            }
        }
    }

    /**
     * The move waits for this scrollbar's next adjustment event.
     */
    protected fun scrollMessageToTop() {
        ScrollMessageToTop.triggerScrollToTop(scrollPane.verticalScrollBar)
    }
}
