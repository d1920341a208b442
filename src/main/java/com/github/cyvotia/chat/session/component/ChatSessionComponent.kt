/*
 * Builds the Swing view of one chat session: a toolbar at the top and a vertical splitter with a
 * scrollable stack of message components above the follow-ups, content-exclusion info and input
 * panels. On construction it replays the session's non-deleted messages into the stack, marking
 * any still-running steps as failed. New turns enter through
 * addUserMessageWithResponsePlaceholder, which appends the user message, an empty response
 * component and a padding panel for sticky scrolling. Delete and retry both rely on the stack's
 * child order, where each user message is directly followed by its response. Both soft-delete the
 * turn in persistence, ask the conversation service to delete it, and drop the pair from the
 * stack.
 */
package com.github.cyvotia.chat.session.component

import com.github.cyvotia.UiKindType
import com.github.cyvotia.actions.PopupActionGroup
import com.github.cyvotia.chat.agent.RemoteAgentService
import com.github.cyvotia.chat.contentExclusion.ContentExclusionInfoPanel
import com.github.cyvotia.chat.conversation.agent.rpc.command.DeleteTurnCommand
import com.github.cyvotia.chat.conversation.agent.rpc.message.StepError
import com.github.cyvotia.chat.followup.FollowUpComponent
import com.github.cyvotia.chat.followup.FollowUpPanel
import com.github.cyvotia.chat.input.CopilotChatInputPanel
import com.github.cyvotia.chat.input.UserMessageListener
import com.github.cyvotia.chat.message.ChatFollowUp
import com.github.cyvotia.chat.message.ChatMessage
import com.github.cyvotia.chat.message.ChatMessageType
import com.github.cyvotia.chat.message.CopilotMessageComponent
import com.github.cyvotia.chat.message.MessageComponent
import com.github.cyvotia.chat.message.MessagePanelScrollWorker
import com.github.cyvotia.chat.message.UserMessageComponent
import com.github.cyvotia.chat.message.isNotDeleted
import com.github.cyvotia.chat.models.CopilotModelService
import com.github.cyvotia.chat.panels.VerticalStackWrappingPanel
import com.github.cyvotia.chat.session.ChatSessionController
import com.github.cyvotia.chat.session.actions.DeleteAction
import com.github.cyvotia.chat.session.actions.RenameAction
import com.github.cyvotia.chat.session.listener.FocusMouseListener
import com.github.cyvotia.chat.user.Users
import com.github.cyvotia.chat.window.actions.ConversationHistoryAction
import com.github.cyvotia.chat.window.actions.NewConversationAction
import com.github.cyvotia.context.listeners.DragAndDropCoordinator
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.platform.utils.project
import com.github.cyvotia.settings.CopilotApplicationSettings
import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.animation.strategy.EaseOut
import com.github.cyvotia.ui.dsl.animate
import com.github.cyvotia.ui.manager.StickyScrollingManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.application.ApplicationManager
import com.intellij.ui.AncestorListenerAdapter
import com.intellij.ui.OnePixelSplitter
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.panels.VerticalLayout
import com.intellij.ui.util.preferredWidth
import java.awt.BorderLayout
import java.awt.Dimension
import java.beans.PropertyChangeListener
import java.util.Locale
import javax.swing.JPanel
import javax.swing.Timer
import javax.swing.UIManager
import javax.swing.event.AncestorEvent
import kotlin.math.max

/**
 * Root panel for one session, using BorderLayout with the toolbar in NORTH and the splitter in
 * CENTER.
 */
class ChatSessionComponent(
  val controller: ChatSessionController,
  remoteAgentService: RemoteAgentService,
  private val copilotModelService: CopilotModelService,
  private val log: Logger = GitHubLogger(ChatSessionComponent::class.java),
) : JPanel(BorderLayout()) {
  /**
   * Children are kept in display order; removeUserMessage and retryUserMessage find a response at
   * the index right after its user message.
   */
  val messagePanel = VerticalStackWrappingPanel()
  val chatInputPanel: CopilotChatInputPanel =
    CopilotChatInputPanel(
      project,
      controller,
      controller.persistenceService,
      remoteAgentService,
      copilotModelService,
    )

  /**
   * Stays null until replaceToolbarForController runs in init; it is kept so the old toolbar can
   * be removed before a replacement is added.
   */
  var toolBarComponent: ChatSessionToolBarComponent? = null
  private val scrollPane: JBScrollPane = JBScrollPane(messagePanel).apply {
    isOpaque = false
    viewport.isOpaque = false
    border = Style.Borders.chatMessageScrollPaneBorder
  }
  /**
   * Initial stickiness comes from the auto-scroll setting; addMessageAndTriggerUpdate re-reads it
   * on every add, so a changed setting applies from the next message on.
   */
  private val stickyScrollingManager: StickyScrollingManager = StickyScrollingManager(
    messagePanel,
    scrollPane,
    CopilotApplicationSettings.settings().enableAutoScrollToBottom,
  )
  private val followUpPanel: FollowUpPanel = FollowUpPanel()
  val dragAndDropFileListener: DragAndDropCoordinator = DragAndDropCoordinator(
    controller.chatSessionManager.project,
    UiKindType.CHAT,
  )
  /**
   * In a headless environment no worker is started and this stays null, so any user of this field
   * must handle null.
   */
  val messagePanelScrollWorker: Timer? =
    if (ApplicationManager.getApplication().isHeadlessEnvironment) {
      null
    } else {
      MessagePanelScrollWorker(controller, scrollPane).start()
    }

  /**
   * Splits top and bottom, with the messages taking 0.8 of the height by default; the string is
   * the key under which the splitter stores its proportion.
   */
  private val splitter = OnePixelSplitter(true, "copilot.chat.session.splitter", 0.8f)

  /**
   * Width is the wider of the two panels, and height is left to the layout; for example, a 400 px
   * scroll pane and a 520 px input panel give 520.
   */
  override fun getPreferredSize(): Dimension = Dimension(
    max(scrollPane.preferredWidth, chatInputPanel.preferredWidth),
    super.getPreferredSize().height,
  )

  /**
   * Declared without a value so init can assign it after the scroll pane exists.
   */
  private val lookAndFeelListener: PropertyChangeListener

  /**
   * The UIManager listener is registered only while the component is displayable, so UIManager
   * drops its reference once the panel leaves the hierarchy.
   */
  override fun addNotify() {
    super.addNotify()
    // Re-applies the themed border in case the look and feel changed while the panel was detached
    // and the listener was not registered.
    scrollPane.border = Style.Borders.chatMessageScrollPaneBorder
    UIManager.addPropertyChangeListener(lookAndFeelListener)
  }

  override fun removeNotify() {
    UIManager.removePropertyChangeListener(lookAndFeelListener)
    super.removeNotify()
  }

  init {
    splitter.firstComponent = scrollPane
    val panel = JPanel(BorderLayout()).apply {
      isOpaque = false
      val followUpAndInfoCombinedPanel = JPanel(VerticalLayout(12)).apply {
        isOpaque = false
        add(followUpPanel)
        add(ContentExclusionInfoPanel())
      }
      add(followUpAndInfoCombinedPanel, BorderLayout.NORTH)
      add(chatInputPanel, BorderLayout.CENTER)
    }
    splitter.secondComponent = panel
    splitter.setHonorComponentsMinimumSize(true)
    // Style.Borders is read again on each look-and-feel change, so the border follows the new
    // theme.
    lookAndFeelListener = PropertyChangeListener { evt ->
      if ("lookAndFeel" == evt.propertyName) {
        scrollPane.border = Style.Borders.chatMessageScrollPaneBorder
      }
    }

    // Runs each time the panel gains an ancestor: it installs drag-and-drop handling on every
    // child present at that moment and moves focus to the input.
    this.addAncestorListener(object : AncestorListenerAdapter() {
      override fun ancestorAdded(event: AncestorEvent) {
        dragAndDropFileListener.addDragAndDropListenerToAllChildren(this@ChatSessionComponent)
        focusInputPanel()
      }
    })
    // The welcome message animates only when the session holds exactly one message; that size
    // counts deleted messages too, so one welcome plus one deleted query gives 2 and no animation.
    val visibleMessages = controller.session.messages.filter { it.isNotDeleted() }
    visibleMessages.forEach { message ->
      // Set all the running steps as failed
      for (step in message.steps.values) {
        // A step still running when the view is rebuilt cannot finish, so it is marked failed with
        // an "Interrupted" error.
        if (step.isRunning()) {
          step.setFailed(StepError("Interrupted"))
        }
      }
      when (message.type) {
        ChatMessageType.WELCOME -> addWelcomeMessage(message, controller.session.messages.size == 1)
        ChatMessageType.QUERY -> addUserMessage(message)
        ChatMessageType.RESPONSE -> addCopilotMessage(message)
      }
    }
    // Stays hidden until updateFollowUps receives a non-empty list.
    followUpPanel.isVisible = false

    add(splitter, BorderLayout.CENTER)
    replaceToolbarForController(controller)
    addMouseListener(FocusMouseListener(this@ChatSessionComponent.chatInputPanel.textInputArea))
    scrollPane.addMouseListener(FocusMouseListener(this@ChatSessionComponent.chatInputPanel.textInputArea))
    // Scrolls only after every restored message has been added, so the view opens at the newest
    // one.
    stickyScrollingManager.scrollToBottom()
  }

  /**
   * Builds the toolbar actions from the given controller, but the title label reads the session
   * name from this component's own controller.
   */
  fun replaceToolbarForController(chatSessionController: ChatSessionController) {
    val actions = mutableListOf<AnAction>().apply {
      add(
        ConversationHistoryAction(
          chatSessionController,
          this@ChatSessionComponent,
        ),
      )
      add(NewConversationAction(chatSessionController))
      add(
        PopupActionGroup(
          "More Options",
          actions = arrayOf(
            RenameAction(chatSessionController),
            DeleteAction(project, chatSessionController),
          ),
        ),
      )
    }

    // Removing the old toolbar first keeps NORTH from holding two toolbars when this is called
    // again.
    toolBarComponent?.let { remove(it) }
    val label = SecondaryTextLabel(controller.session.name.value).apply {
      foreground = Style.Colors.SECONDARY_TEXT
    }

    toolBarComponent = ChatSessionToolBarComponent(label, *actions.toTypedArray()).also {
      add(it, BorderLayout.NORTH)
    }
    revalidate()
    repaint()
  }

  /**
   * Asks each ActionButton in the toolbar to refresh its presentation after the message list
   * changes; other children are skipped.
   */
  private fun updateToolBar() {
    toolBarComponent?.toolbarActionSection?.components?.forEach { component ->
      if (component is ActionButton) {
        component.update()
      }
    }
  }

  /**
   * The session's follow-ups are set right away on the calling thread, while the panel is rebuilt
   * later on the event thread. An empty list hides the panel. Clicking a follow-up sends its
   * message with the follow-up attached.
   */
  fun updateFollowUps(followUps: List<ChatFollowUp>) {
    controller.session.followUps = followUps
    ApplicationManager.getApplication().invokeLater {
      followUpPanel.removeAll()
      if (followUps.isEmpty()) {
        followUpPanel.isVisible = false
      } else {
        followUpPanel.isVisible = true
        followUps.forEach { followUp ->
          followUpPanel.add(
            FollowUpComponent(followUp) {
              UserMessageListener.onUserMessage(followUp.message, controller.session, followUp, null, null, null)
            },
          )
        }
      }
      // We invalidate the followUpPanel so that the scrollPane can appropriately
      // adjust its viewability for the messages.
      followUpPanel.invalidate()
      followUpPanel.repaint()
    }
  }

  /**
   * Adds a welcome message to the message panel.
   *
   * @param message The welcome message to be displayed.
   * @param animate Whether to animate the message component (default is true).
   */
  private fun addWelcomeMessage(message: ChatMessage, animate: Boolean = true) {
    // Welcome components are always built with first = true and Locale.US.
    val messageComponent =
      MessageComponent(
        message,
        controller.conversationService,
        controller.chatSessionManager.project,
        first = true,
        locale = Locale.US,
      )

    if (animate) {
      addMessageAndTriggerUpdate(
        messageComponent
          .animate<MessageComponent>(
            strategy = EaseOut(16),
            duration = 180,
          ),
      )
    } else {
      addMessageAndTriggerUpdate(messageComponent)
    }
  }

  /**
   * This is marked first only when the stack is empty at the moment it is added.
   */
  private fun addCopilotMessage(message: ChatMessage) {
    val messageComponent =
      CopilotMessageComponent(
        message,
        { this.retryUserMessage(it) },
        controller.conversationService,
        controller.chatSessionManager.project,
        first = messagePanel.components.isEmpty(),
      )
    messageComponent.setReferences(message.references)
    messageComponent.setCodeCitations(message.annotations)
    addMessageAndTriggerUpdate(messageComponent)
  }

  private fun addUserMessage(message: ChatMessage) {
    val messageComponent =
      UserMessageComponent(
        message,
        { this.removeUserMessage(it) },
        controller.conversationService,
        controller.chatSessionManager.project,
      )
    addMessageAndTriggerUpdate(messageComponent)
  }

  /**
   * Only one response carries last = true: the previous last child loses it before the new one is
   * appended. A new response then gets it and is scrolled into view in a later event-thread pass,
   * after layout has set its bounds.
   */
  private fun addMessageAndTriggerUpdate(messageComponent: MessageComponent) {
    stickyScrollingManager.setSticky(CopilotApplicationSettings.settings().enableAutoScrollToBottom)
    (messagePanel.components.lastOrNull() as? CopilotMessageComponent)?.last = false
    messagePanel.add(messageComponent)

    if (messageComponent is CopilotMessageComponent) {
      messageComponent.last = true
      ApplicationManager.getApplication().invokeLater {
        messageComponent.scrollRectToVisible(messageComponent.bounds)
      }
    }
    updateToolBar()
  }

  /**
   * Assumes the response sits at index + 1. If the response is the final child, as with 4
   * children, the user message at 2 and the response at 3 (2 + 2 == 4), the active response is
   * stopped first. The finally block removes the pair even when a step throws, then marks the new
   * last response.
   */
  private fun removeUserMessage(message: MessageComponent) {
    try {
      val messageIndex = messagePanel.components.indexOf(message)
      if (messageIndex + 1 < messagePanel.components.size) {
        val responseMessage = messagePanel.components[messageIndex + 1] as MessageComponent
        val conversationId = controller.session.conversationId
        val turnId = responseMessage.chatMessage.turnId

        // Stop active response if deleting the last message
        if (messageIndex + 2 == messagePanel.components.size) {
          controller.stopActiveResponses()
        }

        // Soft delete the turn in the persistence service
        turnId?.let { controller.persistenceService.softDeleteTurn(controller.session.id, it) }

        // Send delete to backend
        if (conversationId.isNotBlank() && !turnId.isNullOrBlank()) {
          controller.conversationService.deleteTurn(
            DeleteTurnCommand(conversationId, turnId),
          )
        } else {
          log.warn("Cannot delete message with empty conversation id or turn id")
        }
      } else {
        log.warn("Cannot delete message")
      }
    } catch (e: Exception) {
      log.warn("Failed to remove user message", e)
    } finally {
      messagePanel.removeComponentAndNext(message)
      (messagePanel.components.lastOrNull() as? CopilotMessageComponent)?.last = true
    }
  }

  /**
   * Retries the last user message in the conversation. This function is intended to be called when
   * the user wants to retry their last message.
   */
  private fun retryUserMessage(message: MessageComponent) {
    // Retry is allowed only when the user message is second-to-last: with 4 children and the
    // response at 3, the user index is 2, which equals 4 - 2. Otherwise it logs and returns
    // without changing anything.
    try {
      val messageIndex = messagePanel.components.indexOf(message)
      val userMessageIndex = messageIndex - 1
      if (userMessageIndex != messagePanel.components.size - 2 || userMessageIndex < 0) {
        log.warn("Cannot retry message - not the last message")
        return
      }

      val responseMessage =
        messagePanel.components[userMessageIndex + 1] as MessageComponent
      val conversationId = controller.session.conversationId
      val turnId = responseMessage.chatMessage.turnId
      val userMessage =
        messagePanel.components[userMessageIndex] as MessageComponent
      // The text is read before the components are removed, because it is re-sent after removal.
      val originalMessage = userMessage.chatMessage.content

      // Stop active response if deleting the last message
      if (userMessageIndex + 2 == messagePanel.components.size) {
        controller.stopActiveResponses()
      }

      // Soft delete the turn in the persistence service
      turnId?.let { controller.persistenceService.softDeleteTurn(controller.session.id, it) }

      // Send delete to backend
      if (conversationId.isNotBlank() && !turnId.isNullOrBlank()) {
        log.debug("Deleting turn with conversationId: $conversationId and turnId: $turnId")
        controller.conversationService.deleteTurn(
          DeleteTurnCommand(conversationId, turnId),
        )
      } else {
        log.warn("Cannot delete message with empty conversation id or turn id")
      }

      // Remove the message from the UI
      messagePanel.removeComponentAndNext(userMessage)

      // Send the user message again
      UserMessageListener.onUserMessage(
        originalMessage,
        controller.session,
        null,
        null,
        null,
        message.chatMessage.model,
      )
    } catch (e: Exception) {
      // A failure here leaves whatever was removed before it removed, and nothing is resent.
      log.warn("Failed to retry user message", e)
    }
  }

  /**
   * Appends a new turn and returns the empty response component for the caller to fill as the
   * reply arrives.
   */
  internal fun addUserMessageWithResponsePlaceholder(message: ChatMessage): CopilotMessageComponent {
    // Earlier padding panels are cleared before the new pair is added, so the padding lookups
    // below index only the new user/response pair.
    stickyScrollingManager.setForceInitialScroll(false)
    stickyScrollingManager.cleanupPaddingPanels()

    addUserMessage(message)

    // Add placeholder for the response message
    val placeholderMessage = ChatMessage(
      type = ChatMessageType.RESPONSE,
      user = Users.copilotUser,
      agent = message.agent,
      model = message.model,
    )

    // The placeholder is always built with first = true, unlike restored responses, which check
    // whether the stack is empty.
    val responseComponent = CopilotMessageComponent(
      placeholderMessage,
      { this.retryUserMessage(it) },
      controller.conversationService,
      project,
      first = true,
    )
    addMessageAndTriggerUpdate(responseComponent)

    // Add the sticky message padding panel
    val lastUserMessage = messagePanel.components[messagePanel.components.size - 2] as MessageComponent
    // The padding panel goes after the response, so the user message can be scrolled to the top
    // even when little content follows it.
    messagePanel.add(
      stickyScrollingManager.createMessagePaddingPanel(
        userMessageComponent = lastUserMessage,
        copilotMessageComponent = responseComponent,
      ),
    )
    stickyScrollingManager.scrollUserMessageToTop()

    // Revalidation is needed because components were added directly to the panel inside the scroll
    // pane.
    scrollPane.revalidate()
    scrollPane.repaint()

    controller.lockSession()

    return responseComponent
  }

  /**
   * Only requests focus; whether the input gets it depends on whether the window can take focus.
   */
  fun focusInputPanel() {
    chatInputPanel.textInputArea.requestFocusInWindow()
  }
}
