/*
 * Builds the Swing view of one edit session: a toolbar at the top and a vertical splitter with a
 * scrollable message stack above the input panel. At construction it replays the session's
 * non-deleted messages into the stack, and the controller then adds user, response and welcome
 * components through the public add methods. Every addition goes through
 * addMessageAndTriggerUpdate, so sticky scrolling and the toolbar buttons are refreshed each time.
 * The listeners it installs on UIManager and the keyboard focus manager are unregistered when
 * controller.session is disposed.
 */
package com.github.cyvotia.agent.edit.session.component

import com.github.cyvotia.UiKindType
import com.github.cyvotia.agent.edit.input.CopilotEditInputPanel
import com.github.cyvotia.agent.edit.message.CopilotEditMessageComponent
import com.github.cyvotia.agent.edit.message.EditMessage
import com.github.cyvotia.agent.edit.message.EditMessageComponent
import com.github.cyvotia.agent.edit.message.UserEditMessageComponent
import com.github.cyvotia.agent.edit.message.isNotDeleted
import com.github.cyvotia.agent.edit.session.EditSessionController
import com.github.cyvotia.agent.edit.window.actions.NewEditConversationAction
import com.github.cyvotia.chat.message.ChatMessageType
import com.github.cyvotia.chat.models.CopilotModelService
import com.github.cyvotia.chat.panels.VerticalStackWrappingPanel
import com.github.cyvotia.chat.session.listener.FocusMouseListener
import com.github.cyvotia.chat.session.persistence.ChatSessionPersistenceService
import com.github.cyvotia.chat.user.Users
import com.github.cyvotia.context.listeners.DragAndDropCoordinator
import com.github.cyvotia.platform.utils.project
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.settings.CopilotApplicationSettings
import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.animation.strategy.EaseOut
import com.github.cyvotia.ui.dsl.animate
import com.github.cyvotia.ui.manager.StickyScrollingManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.util.Disposer
import com.intellij.ui.AncestorListenerAdapter
import com.intellij.ui.OnePixelSplitter
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.util.preferredWidth

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import java.awt.KeyboardFocusManager
import java.awt.Rectangle
import java.beans.PropertyChangeListener
import java.util.Locale

import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.LayoutFocusTraversalPolicy
import javax.swing.SwingUtilities
import javax.swing.UIManager
import javax.swing.event.AncestorEvent

import kotlin.math.max

class EditSessionComponent(
    val controller: EditSessionController,
    private val copilotModelService: CopilotModelService,
    private val persistenceService: ChatSessionPersistenceService,
    private val log: Logger = GitHubLogger(EditSessionComponent::class.java),
) : JPanel(BorderLayout()) {
    var toolBarComponent: EditSessionToolBarComponent? = null
    val messagePanel = VerticalStackWrappingPanel()
    val inputPanel =
        CopilotEditInputPanel(
            controller,
            copilotModelService,
            persistenceService,
        )
    /**
     * The pane and its viewport are non-opaque, so message components are drawn over this panel's
     * background.
     */
    private val scrollPane =
        JBScrollPane(messagePanel).apply {
            isOpaque = false
            viewport.isOpaque = false
            border = Style.Borders.chatMessageScrollPaneBorder
        }
    /**
     * Stickiness is first taken from the settings here, and addMessageAndTriggerUpdate applies the
     * current setting again on every addition, so a changed setting takes effect with the next
     * message.
     */
    private val stickyScrollingManager =
        StickyScrollingManager(
            messagePanel,
            scrollPane,
            CopilotApplicationSettings.settings().enableAutoScrollToBottom,
        )
    /**
     * The splitter is vertical with a default proportion of 0.8, so the message area gets 80% of
     * the height. The string is the key under which OnePixelSplitter stores the user's chosen
     * proportion.
     */
    private val splitter =
        OnePixelSplitter(true, "copilot.edit.session.splitter", 0.8f).apply {
            firstComponent = scrollPane
            secondComponent = JPanel(BorderLayout()).apply { add(inputPanel, BorderLayout.CENTER) }
            // Minimum sizes are honoured, so the divider cannot squeeze either side below its
            // minimum size.
            setHonorComponentsMinimumSize(true)
        }
    /**
     * The listener is kept in a field so the disposable can remove the same instance it added.
     */
    private var focusOwnerListener: PropertyChangeListener? = null
    val dragAndDropFileListener =
        DragAndDropCoordinator(
            controller.editSessionManager.project,
            UiKindType.EDITS,
        )

    init {
        // The border is read from Style again on each look-and-feel change, so the scroll pane
        // follows theme switches. UIManager holds this listener globally, so it is removed
        // together with the session.
        val lookAndFeelListener =
            PropertyChangeListener { e ->
                if ("lookAndFeel" == e.propertyName) {
                    scrollPane.border = Style.Borders.chatMessageScrollPaneBorder
                }
            }
        UIManager.addPropertyChangeListener(lookAndFeelListener)
        Disposer.register(controller.session, Disposable { UIManager.removePropertyChangeListener(lookAndFeelListener) })
        addAncestorListener(
            object : AncestorListenerAdapter() {
                // This runs each time the panel joins a visible hierarchy. Drag-and-drop is
                // attached to the children present at that moment, and focus moves to the input
                // area.
                override fun ancestorAdded(event: AncestorEvent) {
                    dragAndDropFileListener.addDragAndDropListenerToAllChildren(this@EditSessionComponent)
                    focusInputPanel()
                }
            },
        )

        // Only the welcome message of a brand-new session animates. The size check uses the
        // unfiltered list, so [WELCOME] animates, while [WELCOME, QUERY, RESPONSE], or a welcome
        // followed by a deleted message, does not.
        val messages = controller.session.messages.filter { it.isNotDeleted }
        messages.forEach { conversationMessage ->
            when (conversationMessage.type) {
                ChatMessageType.WELCOME -> addWelcomeMessage(conversationMessage, controller.session.messages.size == 1)
                ChatMessageType.QUERY -> addUserMessage(conversationMessage)
                ChatMessageType.RESPONSE -> addCopilotMessage(conversationMessage)
            }
        }

        add(splitter, BorderLayout.CENTER)
        replaceToolbarForController(controller)
        addMouseListener(FocusMouseListener(inputPanel))
        scrollPane.addMouseListener(FocusMouseListener(inputPanel))
        // Scrolling runs after the replay, so the newest message is in view when the panel opens.
        stickyScrollingManager.scrollToBottom()

        // Making this panel a policy provider lets the inner FocusTraversalPolicy decide default
        // focus for its whole subtree.
        isFocusTraversalPolicyProvider = true
        focusTraversalPolicy = FocusTraversalPolicy()

        setupFocusListener()
    }

    /**
     * The width is the wider of the two parts, for example max(400, 520) = 520. The height is
     * whatever BorderLayout computes.
     */
    override fun getPreferredSize(): Dimension =
        Dimension(
            max(scrollPane.preferredWidth, inputPanel.preferredWidth),
            super.getPreferredSize().height,
        )

    /**
     * Any previous toolbar is removed first, so NORTH never holds two. The action is bound to the
     * given controller, and the label shows the session name of this component's own controller.
     */
    fun replaceToolbarForController(editSessionController: EditSessionController) {
        val actions = mutableListOf<AnAction>(NewEditConversationAction(editSessionController))
        toolBarComponent?.also { this.remove(it) }
        toolBarComponent =
            EditSessionToolBarComponent(
                leftComponent =
                    SecondaryTextLabel(controller.session.name.value).apply {
                        foreground = Style.Colors.SECONDARY_TEXT
                    },
                actions = *actions.toTypedArray(),
            )
        add(toolBarComponent, BorderLayout.NORTH)
        // The layout changes after the panel may already be shown, so revalidate and repaint are
        // needed to display it.
        revalidate()
        repaint()
    }

    /**
     * Refreshes the presentation of every ActionButton in the toolbar, so their state follows the
     * new message list.
     */
    private fun updateToolBar() {
        toolBarComponent?.let { toolBarComponent ->
            toolBarComponent.toolbarActionSection.components.filterIsInstance<ActionButton>().forEach { it.update() }
        }
    }

    fun addWelcomeMessage(
        message: EditMessage,
        animate: Boolean = true,
    ) {
        val messageComponent =
            EditMessageComponent(
                message,
                controller.conversationService,
                controller.editSessionManager.project,
                locale = Locale.US,
            )
        // When animating, the animated wrapper is added to the stack in place of the raw
        // component.
        if (animate) {
            addMessageAndTriggerUpdate(messageComponent.animate(EaseOut(16), 180))
        } else {
            addMessageAndTriggerUpdate(messageComponent)
        }
    }

    fun addCopilotMessage(
        message: EditMessage,
        showLoading: Boolean = false,
    ) {
        val copilotMessage =
            CopilotEditMessageComponent(
                message,
                controller.conversationService,
                controller.editSessionManager.project,
            )
        // The loading indicator shows only when the caller asks for it; replayed responses keep it
        // hidden.
        copilotMessage.loadingPanel.isVisible = showLoading
        addMessageAndTriggerUpdate(copilotMessage)
    }

    fun addUserMessage(message: EditMessage) {
        val userMessage =
            UserEditMessageComponent(
                message,
                controller.conversationService,
                controller.editSessionManager.project,
            )
        userMessage.setWorkingSetPanel(message.workingSet)
        addMessageAndTriggerUpdate(userMessage)
    }

    private fun addMessageAndTriggerUpdate(messageComponent: EditMessageComponent) {
        // Stickiness is applied before adding, so the scroll manager reacts to the new component
        // under the current setting.
        stickyScrollingManager.setSticky(CopilotApplicationSettings.settings().enableAutoScrollToBottom)
        messagePanel.add(messageComponent)
        updateToolBar()
    }

    /**
     * Old padding panels are cleared first, so the stack ends with the user message, the empty
     * response and a single padding panel. The returned placeholder is what the caller fills with
     * the response, and the session stays locked meanwhile.
     */
    internal fun addUserMessageWithResponsePlaceholder(message: EditMessage): CopilotEditMessageComponent {
        // Adding a user message we expect to get a response added
        stickyScrollingManager.setForceInitialScroll(false)
        stickyScrollingManager.cleanupPaddingPanels()

        addUserMessage(message)
        val copilotMessage =
            CopilotEditMessageComponent(
                // empty placeholder
                EditMessage(ChatMessageType.RESPONSE, Users.copilotUser, model = message.model),
                controller.conversationService,
                project,
            )
        addMessageAndTriggerUpdate(copilotMessage)
        // The user component sits second from the end. For example, [welcome, user1, resp1]
        // becomes [welcome, user1, resp1, user2, placeholder], and size-2 = 3 gives user2.
        val userMessage = messagePanel.components[messagePanel.components.size - 2] as EditMessageComponent

        messagePanel.add(
            stickyScrollingManager.createMessagePaddingPanel(
                userMessageComponent = userMessage,
                copilotMessageComponent = copilotMessage,
            ),
        )
        stickyScrollingManager.scrollUserMessageToTop()
        scrollPane.revalidate()
        scrollPane.repaint()

        controller.lockSession()
        return copilotMessage
    }

    /**
     * Removal runs from the last child down to the target, inclusive, over an array taken before
     * any removal, so indices never shift. For example, five children with the target at index 2
     * removes 4, 3 and 2. A component that is not in the stack changes nothing.
     */
    fun removeCurrentAndBelowComponents(messageComponent: EditMessageComponent) {
        val components = messagePanel.components
        val index = components.indexOf(messageComponent)
        if (index != -1) {
            for (i in components.size - 1 downTo index) {
                messagePanel.remove(components[i])
            }
            messagePanel.revalidate()
            messagePanel.repaint()
        }
    }

    fun focusInputPanel() {
        // requestFocusInWindow only moves focus within the current window and does not bring the
        // window to the front.
        inputPanel.textInputArea.requestFocusInWindow()
    }

    /**
     * Global focus-owner changes are filtered to non-null owners inside this panel, so focus
     * moving elsewhere in the IDE never scrolls this view.
     */
    private fun setupFocusListener() {
        val focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager()
        focusOwnerListener =
            PropertyChangeListener { e ->
                if (e.newValue != null) {
                    focusManager.focusOwner?.let { component ->
                        if (component is JComponent) {
                            // If focus is still within this container
                            if (SwingUtilities.isDescendingFrom(component, this@EditSessionComponent)) {
                                scrollViewPortIfNeeded(component)
                            }
                        }
                    }
                }
            }

        focusManager.addPropertyChangeListener("focusOwner", focusOwnerListener)

        // Remove when no longer needed
        Disposer.register(
            controller.session,
            Disposable {
                focusOwnerListener?.let {
                    focusManager.removePropertyChangeListener("focusOwner", it)
                }
            },
        )
    }

    /**
     * The check is done in screen coordinates. For a viewport at y=100 with height 300 (covering
     * 100..400), a component at y=380 with height 40 ends at 420 > 400, so it counts as out of
     * view.
     */
    private fun scrollViewPortIfNeeded(focused: JComponent) {
        val viewPort = scrollPane.viewport
        if (viewPort.isShowing && focused.isShowing) {
            val viewPortLocationOnScreen = viewPort.locationOnScreen
            val focusedBounds = focused.locationOnScreen
            val viewportHeight = viewPort.height

            // Check if component's bounds are outside viewport
            val outOfViewport =
                focusedBounds.y < viewPortLocationOnScreen.y ||
                    focusedBounds.y + focused.height > viewPortLocationOnScreen.y + viewportHeight
            if (outOfViewport) {
                // Disable sticky scroll in response to the focus activation
                stickyScrollingManager.notifyExternalScroll()

                // Calculate relative bounds
                focusedBounds.translate(
                    -viewPortLocationOnScreen.x,
                    -viewPortLocationOnScreen.y,
                )

                // Scroll the component into view
                focused.scrollRectToVisible(Rectangle(focused.size))
            }
        }
    }

    /**
     * Inside this panel, the default focus target comes from the input panel: its own policy when
     * it provides one, otherwise the layout order within inputPanel. Other containers keep the
     * normal behaviour.
     */
    private inner class FocusTraversalPolicy : LayoutFocusTraversalPolicy() {
        override fun getDefaultComponent(aContainer: Container?): Component? =
            when (aContainer) {
                this@EditSessionComponent -> {
                    if (inputPanel.isFocusTraversalPolicyProvider) {
                        inputPanel.focusTraversalPolicy?.getDefaultComponent(inputPanel)
                    } else {
                        super.getDefaultComponent(inputPanel)
                    }
                }
                else -> super.getDefaultComponent(aContainer)
            }
    }
}
