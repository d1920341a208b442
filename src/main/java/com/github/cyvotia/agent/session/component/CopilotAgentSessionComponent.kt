package com.github.cyvotia.agent.session.component

import com.github.cyvotia.agent.CopilotAgentDataKeys
import com.github.cyvotia.agent.input.ChatSuggestNextPanel
import com.github.cyvotia.agent.input.CopilotAgentInputPanel
import com.github.cyvotia.agent.message.CopilotAgentMessage
import com.github.cyvotia.agent.message.CopilotAgentMessageComponent
import com.github.cyvotia.agent.message.CopilotAgentMessageType
import com.github.cyvotia.agent.message.MessageContent
import com.github.cyvotia.agent.message.actions.CopyMessageContentsAction
import com.github.cyvotia.agent.message.actions.DeleteMessageAction
import com.github.cyvotia.agent.messageBus.CopilotMessageBus
import com.github.cyvotia.agent.rating.HelpfulAction
import com.github.cyvotia.agent.rating.UnhelpfulAction
import com.github.cyvotia.agent.session.CopilotAgentSession
import com.github.cyvotia.chat.input.ChatMode
import com.github.cyvotia.chat.models.CopilotModelService
import com.github.cyvotia.chat.session.component.ChatSessionToolBarComponent
import com.github.cyvotia.chat.session.component.SecondaryTextLabel
import com.github.cyvotia.chat.session.persistence.ChatSessionPersistenceService
import com.github.cyvotia.settings.CopilotApplicationSettings
import com.github.cyvotia.style.Style
import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.ui.AncestorListenerAdapter
import com.intellij.util.concurrency.annotations.RequiresEdt
import java.awt.Color
import java.awt.Component
import java.awt.Container
import java.awt.KeyboardFocusManager
import java.awt.Rectangle
import java.awt.event.ActionEvent
import java.awt.event.ContainerAdapter
import java.awt.event.ContainerEvent
import java.awt.event.FocusAdapter
import java.awt.event.FocusEvent
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.beans.PropertyChangeListener
import javax.swing.AbstractAction
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.KeyStroke
import javax.swing.LayoutFocusTraversalPolicy
import javax.swing.SwingUtilities
import javax.swing.border.Border
import javax.swing.event.AncestorEvent

class CopilotAgentSessionComponent(
    project: Project,
    private val session: CopilotAgentSession,
    messageBus: CopilotMessageBus,
    actions: List<AnAction>,
    persistenceService: ChatSessionPersistenceService,
) :
    AbstractSessionComponent() {

    override val project: Project = project

    override val inputPanel: CopilotAgentInputPanel = CopilotAgentInputPanel(
        project = project,
        initialInput = session.input,
        inputHistory = session.history,
        messageBus = messageBus,
        copilotModelService = CopilotModelService(),
        persistenceService = persistenceService
    )

    override val chatSuggestNextPanel = ChatSuggestNextPanel(inputPanel.textInputArea, project)

    override val toolbarPanel: ChatSessionToolBarComponent = ChatSessionToolBarComponent(
        SecondaryTextLabel(session.name.value).apply { foreground = Style.Colors.SECONDARY_TEXT },
        *actions.toTypedArray()
    )

    private var isInitializing = true
    private var focusOwnerListener: PropertyChangeListener? = null

    init {
        this.initialize()

        // Default focus goes to the input panel
        setFocusTraversalPolicyProvider(true)
        focusTraversalPolicy = FocusTraversalPolicy()

        // Setup custom scroll behavior to integrate with sticky scrolling
        setupCustomScrollBehavior()

        // The container listener must be registered before the stored messages are replayed below.
        // Otherwise the restored messages would get no PageUp/PageDown bindings and no focus
        // handling.
        initializeScrollKeyBindings()

        session.messages.forEach { message ->
            this.addMessage(message)
        }

        // While isInitializing is true, addResponseMessage skips the padding panel and the scroll
        // to top. Restored responses are therefore laid out without them, and only live responses
        // get them.
        isInitializing = false

        setupFocusListener()

        // Register drag and drop support whenever the component is added to a hierarchy
        addAncestorListener(object : AncestorListenerAdapter() {
            override fun ancestorAdded(event: AncestorEvent?) {
                // This runs on every attach, so children added since the last attach also get drag
                // and drop.
                dragAndDropFileListener.addDragAndDropListenerToAllChildren(this@CopilotAgentSessionComponent)
            }
        })

        // Register this session component as a data provider for the session and message bus
        DataManager.registerDataProvider(this) { dataId ->
            when {
                // `is` needs backticks because it is a Kotlin keyword.
                CopilotAgentDataKeys.SESSION.`is`(dataId) -> session
                CopilotAgentDataKeys.MESSAGE_BUS.`is`(dataId) -> messageBus
                else -> null
            }
        }
    }

    /**
     * Initialize keyboard shortcuts for navigating between user messages with PageUp/PageDown
     */
    private fun initializeScrollKeyBindings() {
        // Add listeners to messagesPanel to setup key bindings when new components are added
        messagesPanel.addContainerListener(object : ContainerAdapter() {
            override fun componentAdded(e: ContainerEvent?) {
                // This fires only for direct children of messagesPanel. Descendants that exist at
                // that moment are covered by the recursion, but ones added to them later are not.
                e?.child?.let { setupMessageComponentKeyBindings(it) }
            }
        })
    }

    /**
     * Recursively setup key bindings on a message component and its children
     */
    private fun setupMessageComponentKeyBindings(component: Component) {
        if (component is JComponent) {
            // Add PageUp/PageDown key bindings for all JComponent instances (message components, panels, etc.)
            // This ensures users can navigate from any focused component
            configureNavigationKeyBindings(component)

            // Make QUERY message components focusable and add focus/mouse handling
            if (component is CopilotAgentMessageComponent &&
                component.message.type == CopilotAgentMessageType.QUERY) {
                setupUserMessageInteractivity(component)
            }
        }

        // Process all children recursively
        if (component is Container) {
            component.components.forEach { child ->
                setupMessageComponentKeyBindings(child)
            }
        }
    }

    /**
     * Configure PageUp/PageDown key bindings on a component
     */
    private fun configureNavigationKeyBindings(component: JComponent) {
        // WHEN_FOCUSED bindings fire only when this exact component owns focus. That is why they
        // are installed on every JComponent in the tree rather than only on the message.
        val inputMap = component.getInputMap(JComponent.WHEN_FOCUSED)

        // Set up key bindings for PageUp/PageDown
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0), ACTION_NAVIGATE_TO_PREVIOUS_USER_MESSAGE)
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0), ACTION_NAVIGATE_TO_NEXT_USER_MESSAGE)

        val actionMap = component.actionMap
        // Only the sign of the direction matters, because navigateToUserMessage tests direction <
        // 0.
        actionMap.put(ACTION_NAVIGATE_TO_PREVIOUS_USER_MESSAGE, createNavigateAction(-1))
        actionMap.put(ACTION_NAVIGATE_TO_NEXT_USER_MESSAGE, createNavigateAction(1))
    }

    /**
     * Create an action for navigating between messages
     */
    private fun createNavigateAction(direction: Int): AbstractAction {
        return object : AbstractAction() {
            override fun actionPerformed(e: ActionEvent?) {
                navigateToUserMessage(direction)
            }
        }
    }

    /**
     * Setup interactivity for QUERY message components
     */
    private fun setupUserMessageInteractivity(messageComponent: CopilotAgentMessageComponent) {
        // Make the message component focusable so it can receive keyboard events
        messageComponent.isFocusable = true

        // Add visual feedback when the component gains/loses focus
        addFocusVisualIndicator(messageComponent)

        // Add mouse listener to request focus when clicked
        addMouseListenerRecursively(messageComponent)
    }

    /**
     * Add border visual indicator when message component gains focus
     */
    private fun addFocusVisualIndicator(messageComponent: CopilotAgentMessageComponent) {
        messageComponent.addFocusListener(object : FocusAdapter() {
            override fun focusGained(e: FocusEvent?) {
                messageComponent.border = focusedBorder
            }

            override fun focusLost(e: FocusEvent?) {
                messageComponent.border = transparentBorder
            }
        })
    }

    /**
     * Navigate to the next or previous QUERY message based on current focus
     */
    private fun navigateToUserMessage(direction: Int) {
        val allMessages = getAllMessages()
        val userMessages = getUserMessages()

        // This returns without acting when there are no QUERY messages. If focus is outside any
        // message, PageUp goes to the first query and PageDown to the last.
        if (userMessages.isEmpty()) return

        // Find currently focused message, accounting for nested focus on Text Components
        val focusedComponent = KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner
        val messageComponent = findMessageComponent(focusedComponent)
        // Indexing is done into allMessages, not userMessages, because focus may sit in a
        // response. For example, with [W, Q1, R1, Q2, R2] and focus in R1 (index 2), PageUp takes
        // [W, Q1] and lands on Q1. PageDown drops to [Q2, R2] and lands on Q2. When nothing lies
        // in that direction, the target is null and nothing happens.
        val currentFocusedIndex = allMessages.indexOfFirst { it === messageComponent }

        // Determine target message to navigate to
        val targetMessage = if (currentFocusedIndex >= 0) {
            // A message is currently focused
            if (direction < 0) {
                // PageUp: navigate to previous QUERY message
                allMessages.take(currentFocusedIndex)
                    .lastOrNull { it.message.type == CopilotAgentMessageType.QUERY }
            } else {
                // PageDown: navigate to next QUERY message
                allMessages.drop(currentFocusedIndex + 1)
                    .firstOrNull { it.message.type == CopilotAgentMessageType.QUERY }
            }
        } else {
            // No message focused yet, or focused component is not a Copilot message
            // PageUp: navigate to top-most QUERY message
            // PageDown: navigate to bottom-most QUERY message
            if (direction < 0) userMessages.firstOrNull() else userMessages.lastOrNull()
        }

        // Focus on the target message if found
        targetMessage?.let {
            // This works because QUERY components were made focusable in
            // setupUserMessageInteractivity. The rectangle is in the component's own coordinates,
            // so (0, 0, width, height) covers all of it.
            it.requestFocusInWindow()
            // Also scroll to make it visible
            it.scrollRectToVisible(Rectangle(0, 0, it.width, it.height))
        }
    }

    /**
     * Find the CopilotAgentMessageComponent that contains the given component
     */
    private fun findMessageComponent(component: Component?): CopilotAgentMessageComponent? {
        // The loop walks up the parent chain and returns the nearest enclosing message component.
        // It returns null when focus is outside every message or is null.
        var current = component
        while (current != null) {
            if (current is CopilotAgentMessageComponent) {
                return current
            }
            current = current.parent
        }
        return null
    }

    /**
     * Recursively add mouse listener to handle clicking anywhere within a message component
     */
    private fun addMouseListenerRecursively(messageComponent: CopilotAgentMessageComponent) {
        // One listener instance is shared by the whole subtree of this message.
        val mouseListener = object : MouseAdapter() {
            override fun mousePressed(e: MouseEvent?) {
                // Request focus on the message component when clicked
                if (!messageComponent.isFocusOwner) {
                    messageComponent.requestFocusInWindow()
                }
            }
        }

        // Recursively add mouse listeners to all children and track dynamically added components
        fun installOn(component: Component) {
            if (component is JComponent) {
                component.addMouseListener(mouseListener)
            }
            if (component is Container) {
                component.components.forEach(::installOn)
                // Each container also gets a listener, so descendants added later get the shared
                // mouse listener too, along with their own subtrees.
                component.addContainerListener(object : ContainerAdapter() {
                    override fun componentAdded(e: ContainerEvent) {
                        e.child?.let { installOn(it) }
                    }
                })
            }
        }
        installOn(messageComponent)
    }

    /**
     * Get all message components in order (both QUERY and RESPONSE)
     */
    private fun getAllMessages(): List<CopilotAgentMessageComponent> {
        return messagesPanel.components.filterIsInstance<CopilotAgentMessageComponent>()
    }

    /**
     * Get all QUERY message components in order
     */
    private fun getUserMessages(): List<CopilotAgentMessageComponent> {
        return messagesPanel.components
            .filterIsInstance<CopilotAgentMessageComponent>()
            .filter { it.message.type == CopilotAgentMessageType.QUERY }
    }

    fun addMessage(message: CopilotAgentMessage): CopilotAgentMessageComponent {
        // This when is an expression with no else, so every new CopilotAgentMessageType needs a
        // branch here to compile.
        val component = when (message.type) {
            CopilotAgentMessageType.QUERY -> this.addRequestMessage(message)
            CopilotAgentMessageType.RESPONSE -> this.addResponseMessage(message)
            CopilotAgentMessageType.WELCOME -> this.addWelcomeMessage(message)
        }

        // If the message is a QUERY and contains a UserMessageContext, handle it
        if (message.type == CopilotAgentMessageType.QUERY) {
            handleUserMessageContextForQuery(component, message)
        }

        return component
    }

    private fun handleUserMessageContextForQuery(
        component: CopilotAgentMessageComponent,
        message: CopilotAgentMessage,
    ) {
        // Extract user message context if present
        val userMessageContext = message.contents.filterIsInstance<MessageContent.UserMessageContext>()
            .firstOrNull()

        // If we have a user message context, render it
        if (userMessageContext != null) {
            // The context is rendered on its own, then the remaining contents are rendered without
            // it so it does not appear twice. Only the first UserMessageContext is rendered.
            component.renderUserMessageContext(userMessageContext)
            // Remove the user message context from contents to avoid rendering it twice
            val filteredContents: List<MessageContent> =
                message.contents.filter { it !is MessageContent.UserMessageContext }
            // Re-render the component with filtered contents
            component.renderContents(filteredContents)
        }
    }

    /**
     * Removes a user message and its corresponding response from the UI.
     *
     * @param message The message to remove.
     */
    fun removeUserMessage(message: CopilotAgentMessage) {
        // Find the index of the user message
        val allComponents = messagesPanel.components
        // allComponents is an array snapshot taken before any removal. Its indices stay valid
        // after the first remove even though messagesPanel shifts. The match uses ==, and only the
        // first equal message is found.
        val userMsgComponent = allComponents.filterIsInstance<CopilotAgentMessageComponent>()
            .firstOrNull { it.message == message }
        val userMsgIndex = allComponents.indexOf(userMsgComponent)

        if (userMsgIndex < 0) return

        // Remove the user message (at userMsgIndex)
        messagesPanel.remove(allComponents[userMsgIndex])

        // Remove the corresponding response (assumed to be next)
        if (userMsgIndex + 1 < allComponents.size) {
            // The component right after the query in the snapshot is removed whatever its type.
            // Nothing after it is touched.
            messagesPanel.remove(allComponents[userMsgIndex + 1])
        }

        messagesPanel.revalidate()
        messagesPanel.repaint()
    }

    /**
     * Removes the message component and all components below it from the UI.
     *
     * @param messageComponent The message component to remove along with all components below it.
     */
    @RequiresEdt
    fun removeCurrentAndBelowComponents(messageComponent: CopilotAgentMessageComponent) {
        // Get all current components
        val allComponents = messagesPanel.components

        // Find the index of the message component to remove
        val indexToRemove = allComponents.indexOf(messageComponent)

        // A component that is not in messagesPanel leaves the panel unchanged.
        if (indexToRemove < 0) {
            return
        }

        // Remove components from the end to avoid index shifting issues
        for (i in allComponents.size - 1 downTo indexToRemove) {
            // This removes from the end down to the index. With 5 components and index 2, it
            // removes 4, 3, then 2.
            messagesPanel.remove(allComponents[i])
        }

        // Padding panels are cleaned up after removal, so none are left pointing at removed
        // messages.
        stickyScrollingManager.cleanupPaddingPanels()
        messagesPanel.revalidate()
        messagesPanel.repaint()
    }

    private fun addRequestMessage(message: CopilotAgentMessage): CopilotAgentMessageComponent {
        val actions = mutableListOf<AnAction>()
        val chatMode = message.chatMode?.let { ChatMode.fromString(it) }
        if (chatMode == ChatMode.Ask) {
            actions += CopyMessageContentsAction()
        }
        // Queries always get a delete action, while the copy action is added only in Ask mode. A
        // null chatMode gives no copy action.
        actions += DeleteMessageAction()

        val requestMessageComponent = CopilotAgentMessageComponent(project, message, actions)
        // The transparent border has the same 1-pixel width as focusedBorder, so gaining focus
        // changes only its colour and not the layout.
        requestMessageComponent.isOpaque = false
        requestMessageComponent.background = null
        requestMessageComponent.border = transparentBorder

        // Each new query resets stickiness to the user's auto-scroll setting, and stale padding
        // panels are cleared before it is added.
        stickyScrollingManager.setSticky(CopilotApplicationSettings.settings().enableAutoScrollToBottom)
        stickyScrollingManager.cleanupPaddingPanels()

        // Add the message to the panel
        addMessage(requestMessageComponent)

        return requestMessageComponent
    }

    private fun addResponseMessage(message: CopilotAgentMessage): CopilotAgentMessageComponent {
        val actions = mutableListOf<AnAction>(HelpfulAction(), UnhelpfulAction())
        val chatMode = message.chatMode?.let { ChatMode.fromString(it) }
        if (chatMode == ChatMode.Ask) {
            // In Ask mode the copy action goes first, before the rating actions.
            actions.add(0, CopyMessageContentsAction())
        }

        val messageComponent = CopilotAgentMessageComponent(project, message, actions)
        messageComponent.border = BorderFactory.createEmptyBorder()
        this.addMessage(messageComponent)

        if (!isInitializing) {
            // Scroll to show the query message with padding
            stickyScrollingManager.setForceInitialScroll(false)
            // This assumes the two last components of messagesPanel are the query and the response
            // that was just added. If the component before the response is not a
            // CopilotAgentMessageComponent, the cast throws ClassCastException.
            messagesPanel.add(stickyScrollingManager.createMessagePaddingPanel(
                userMessageComponent = messagesPanel.components[messagesPanel.components.size - 2] as CopilotAgentMessageComponent,
                copilotMessageComponent = messagesPanel.components[messagesPanel.components.size - 1] as CopilotAgentMessageComponent,
                extraPadding = 20
            ))
            scrollMessageToTop()
        }

        return messageComponent
    }

    private fun addWelcomeMessage(message: CopilotAgentMessage): CopilotAgentMessageComponent {
        val messageComponent = CopilotAgentMessageComponent(project, message)
        // The welcome message gets a 12-pixel top inset only.
        messageComponent.border = BorderFactory.createEmptyBorder(12, 0, 0, 0)
        this.addMessage(messageComponent)
        return messageComponent
    }

    /**
     * Enable submit functionality in the input panel.
     */
    fun allowSubmit() {
        inputPanel.allowSubmit()
    }

    /**
     * Disable submit functionality in the input panel while processing.
     */
    fun preventSubmit() {
        inputPanel.preventSubmit()
    }

    /**
     * Refreshes the session name in the toolbar panel.
     * This should be called when the session name changes to update the UI.
     */
    @RequiresEdt
    fun refreshSessionName() {
        // If the left component is not a SecondaryTextLabel, the name is left as it was.
        val sessionNameLabel = toolbarPanel.leftComponent as? SecondaryTextLabel
        if (sessionNameLabel != null) {
            sessionNameLabel.text = session.name.value
            sessionNameLabel.revalidate()
            sessionNameLabel.repaint()
        }
    }

    private inner class FocusTraversalPolicy : LayoutFocusTraversalPolicy() {
        override fun getDefaultComponent(aContainer: Container?): Component? {
            // Only for this container is the default component redirected into the input panel.
            // That uses the input panel's own policy when it provides one.
            if (aContainer == this@CopilotAgentSessionComponent) {
                if (inputPanel.isFocusTraversalPolicyProvider) {
                    return inputPanel.focusTraversalPolicy?.getDefaultComponent(inputPanel)
                }
                return super.getDefaultComponent(inputPanel)
            }
            return super.getDefaultComponent(aContainer)
        }
    }

    private fun setupFocusListener() {
        val focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager()
        // This fires on every focusOwner change in the application. Only non-null changes to
        // JComponents inside this component are acted on.
        focusOwnerListener = PropertyChangeListener { e ->
            if (e.newValue == null) return@PropertyChangeListener

            val focused = focusManager.getFocusOwner()

            // Only handle focus changes within our component
            if (focused == null || !(focused is JComponent) || !SwingUtilities.isDescendingFrom(focused, this)) return@PropertyChangeListener

            scrollViewPortIfNeeded(focused)
        }.also { focusManager.addPropertyChangeListener("focusOwner", it) }

        // Remove the listener when this session is disposed.
        Disposer.register(session) {
            // The listener is removed when the session is disposed, not when this component is
            // removed from its parent.
            focusOwnerListener?.let { focusManager.removePropertyChangeListener("focusOwner", it) }
        }
    }

    private fun scrollViewPortIfNeeded(focused: JComponent) {
        // Get viewport's screen coordinates and visible area
        val viewport = scrollPane.viewport
        // locationOnScreen throws IllegalComponentStateException for components that are not
        // showing, so both checks must come first.
        if (!viewport.isShowing || !focused.isShowing) return

        val viewportLoc = viewport.locationOnScreen
        val focusedBounds = focused.locationOnScreen

        val viewportHeight = viewport.height

        // Check if focused component is at least partially outside visible area
        val outOfViewport = (focusedBounds.y < viewportLoc.y ||
                focusedBounds.y + focused.height > viewportLoc.y + viewportHeight)

        // The sticky manager is notified before scrolling, so the move is not taken as user
        // scrolling.
        if (outOfViewport) {
            // Notify sticky manager this is an external scroll (not user scrolling)
            stickyScrollingManager.notifyExternalScroll()

            // User focused a component that's out of viewport.
            focused.scrollRectToVisible(Rectangle(0, 0, focused.width, focused.height))
        }
    }

    /**
     * Setup custom scroll behavior that integrates with sticky scrolling
     */
    private fun setupCustomScrollBehavior() {
        // Set scroll unit increment
        scrollPane.verticalScrollBar.unitIncrement = SCROLL_UNIT_INCREMENT

        // Remove the existing mouse wheel listeners of the scroll pane
        val existingWheelListeners = scrollPane.mouseWheelListeners
        // The default wheel listeners are removed so a wheel event is not scrolled twice, once by
        // Swing and once below.
        for (listener in existingWheelListeners) {
            scrollPane.removeMouseWheelListener(listener)
        }

        // Add custom mouse wheel handling that notifies sticky scrolling
        scrollPane.addMouseWheelListener { e ->
            // Handle the scroll normally first
            val verticalScrollBar = scrollPane.verticalScrollBar
            // For example, wheelRotation 1, scrollAmount 3 and unit 17 give 51 pixels down. A
            // negative rotation scrolls up.
            val scrollAmount = e.wheelRotation * e.scrollAmount * verticalScrollBar.unitIncrement
            val newValue = verticalScrollBar.value + scrollAmount

            // The largest valid value is maximum minus visibleAmount. Clamping keeps the view from
            // scrolling past either end.
            verticalScrollBar.value = newValue.coerceIn(
                verticalScrollBar.minimum,
                verticalScrollBar.maximum - verticalScrollBar.visibleAmount
            )

            // Every wheel event is reported as external scroll, including one that is clamped and
            // does not move.
            stickyScrollingManager.notifyExternalScroll()
        }
    }

    companion object {
        /**
         * The unit is pixels per wheel unit, used by the mouse wheel handler below.
         */
        private const val SCROLL_UNIT_INCREMENT = 17
        private const val ACTION_NAVIGATE_TO_PREVIOUS_USER_MESSAGE = "navigateToPreviousUserMessage"
        private const val ACTION_NAVIGATE_TO_NEXT_USER_MESSAGE = "navigateToNextUserMessage"
        /**
         * An alpha of 0 makes the border invisible while it still takes 1 pixel. It is rounded
         * like focusedBorder.
         */
        private val transparentBorder: Border = BorderFactory.createLineBorder(Color(0, 0, 0, 0), 1, true)
        private val focusedBorder: Border = BorderFactory.createLineBorder(Style.Colors.BLUE, 1, true)
    }
}
