/*
 * Manages the chat sessions of one project for one signed-in user. During construction it loads
 * the last persisted session, or creates and persists a new one, and makes its controller current.
 * Only after that does it subscribe to the message-bus topics for messages, entry points, deletes,
 * renames, ratings and reference changes. User messages flow through the lock check into a
 * ChatMessage that the session's controller executes with persistence, UI and follow-up progress
 * handlers. Controllers and the set of locked session ids are shared state, and most changes to
 * them happen inside synchronized blocks on those collections.
 */
package com.github.cyvotia.chat.session

import com.github.cyvotia.UiKindType
import com.github.cyvotia.chat.agent.RemoteAgent
import com.github.cyvotia.chat.agent.RemoteAgentService
import com.github.cyvotia.chat.agent.getRemoteAgentBySlug
import com.github.cyvotia.chat.conversation.agent.rpc.ConfirmationResponse
import com.github.cyvotia.chat.input.EntryPointListener
import com.github.cyvotia.chat.input.ModelId
import com.github.cyvotia.chat.input.UserMessageListener
import com.github.cyvotia.chat.message.ChatCompletionContentPart
import com.github.cyvotia.chat.message.ChatFollowUp
import com.github.cyvotia.chat.message.ChatMessage
import com.github.cyvotia.chat.message.ChatMessageType
import com.github.cyvotia.chat.message.references.toChatReferences
import com.github.cyvotia.chat.models.CopilotModelService
import com.github.cyvotia.chat.models.getChatCopilotModelByModelFamily
import com.github.cyvotia.chat.rating.MessageRatingListener
import com.github.cyvotia.chat.references.ChatReferenceAdditionListener
import com.github.cyvotia.chat.references.ChatReferenceRemovalListener
import com.github.cyvotia.chat.session.listener.AllChatSessionsDeleteRequestListener
import com.github.cyvotia.chat.session.listener.ChatSessionCreateRequestListener
import com.github.cyvotia.chat.session.listener.ChatSessionDeleteRequestListener
import com.github.cyvotia.chat.session.listener.ChatSessionRenameRequestListener
import com.github.cyvotia.chat.session.persistence.ChatSessionPersistenceService
import com.github.cyvotia.chat.session.persistence.Client
import com.github.cyvotia.chat.session.persistence.chatSessionsPersistenceService
import com.github.cyvotia.chat.session.persistence.getLastActiveSession
import com.github.cyvotia.chat.session.persistence.renameSession
import com.github.cyvotia.chat.session.persistence.toChatSession
import com.github.cyvotia.chat.session.persistence.toPersistedChatSession
import com.github.cyvotia.chat.session.persistence.toPersistedChatSessionNameSource
import com.github.cyvotia.chat.user.GitHubUser
import com.github.cyvotia.context.references.components.ReferenceComponent
import com.github.cyvotia.platform.utils.ImagePasteUtil
import com.github.cyvotia.platform.utils.convertImageToBase64
import com.github.cyvotia.platform.utils.isImageFile
import com.github.cyvotia.platform.utils.onDisposed
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.util.messages.MessageBusConnection

import java.util.Optional

internal class ChatSessionManager(
  override val project: Project,
  private val user: GitHubUser,
  private val log: Logger = GitHubLogger(ChatSessionManager::class.java),
  val client: Client = Client(),
  private val remoteAgentService: RemoteAgentService = RemoteAgentService(),
  private val copilotModelService: CopilotModelService = CopilotModelService(),
) : SessionManager,
  UserMessageListener,
  EntryPointListener,
  ChatSessionDeleteRequestListener,
  ChatSessionRenameRequestListener,
  AllChatSessionsDeleteRequestListener,
  MessageRatingListener,
  ChatReferenceAdditionListener,
  ChatReferenceRemovalListener {
  /**
   * The getter runs on every access, so each use asks the project for the service under user.name
   * rather than keeping one instance in a field.
   */
  private val persistenceService: ChatSessionPersistenceService
    get() = project.chatSessionsPersistenceService(user.name)

  /**
   * Holds every controller this manager has created, current or not. Adds, removes and clears
   * happen while synchronized on this list.
   */
  private val chatSessionsControllers = mutableListOf<ChatSessionController>()

  /**
   * Ids of sessions that are locked. sendMessage drops messages for a locked session unless it is
   * asked to cancel active responses.
   */
  private val chatSessionLocks: MutableSet<String> = mutableSetOf()

  /**
   * Both listener lists are notified while the lock on chatSessionLocks is held.
   */
  private val lockListeners = mutableListOf<ChatLockListener>()
  private val unlockListeners = mutableListOf<ChatUnlockListener>()

  // Load chat session from persistence
  var currentChatSessionController: ChatSessionController = getOrCreateChatSession()

  /**
   * Each connection comes from a register call in init and is kept only so dispose can disconnect
   * it.
   */
  private var messageListener: MessageBusConnection? = null
  private var entryPointListener: MessageBusConnection? = null
  private var sessionDeleteListener: MessageBusConnection? = null
  private var sessionRenameListener: MessageBusConnection? = null
  private var sessionsDeleteListener: MessageBusConnection? = null
  private var messageRatingsListener: MessageBusConnection? = null
  private var referenceAdditionListener: MessageBusConnection? = null
  private var referenceRemovalListener: MessageBusConnection? = null

  /**
   * Property initializers and init blocks run in declaration order, so
   * currentChatSessionController already exists before any listener is registered and can receive
   * events.
   */
  init {
    // Handle new user messages from the chat
    messageListener = UserMessageListener.register(this)
    // Handle new user messages triggered by the entry point (ex: in the editor)
    entryPointListener = EntryPointListener.register(this)

    // Listen for user messages to delete chat session(s) history
    sessionDeleteListener = ChatSessionDeleteRequestListener.register(this)
    sessionRenameListener = ChatSessionRenameRequestListener.register(this)
    sessionsDeleteListener = AllChatSessionsDeleteRequestListener.register(this)

    messageRatingsListener = MessageRatingListener.register(this)

    referenceAdditionListener = ChatReferenceAdditionListener.register(this)
    referenceRemovalListener = ChatReferenceRemovalListener.register(this)

    // Ties the manager's lifetime to the project, so listeners disconnect and persistence is
    // disposed when the project closes.
    project.onDisposed { dispose() }
  }

  /**
   * Disconnects each bus subscription first, so no further events arrive, and then disposes the
   * persistence service reached through the getter.
   */
  fun dispose() {
    messageListener?.disconnect()
    entryPointListener?.disconnect()
    sessionDeleteListener?.disconnect()
    sessionRenameListener?.disconnect()
    sessionsDeleteListener?.disconnect()
    messageRatingsListener?.disconnect()
    referenceAdditionListener?.disconnect()
    referenceRemovalListener?.disconnect()

    persistenceService.dispose()
  }

  /**
   * Matches by session id, not by object identity. When no controller exists, a new inactive one
   * is created and added to the list, so a second call for the same id returns that same
   * controller and the current session does not change.
   */
  fun getControllerForChatSession(chatSession: ChatSession): ChatSessionController = chatSessionsControllers
    .firstOrNull { it.session.id == chatSession.id } ?: newChatSessionController(chatSession, active = false)

  override fun onSessionDeleteRequest(project: Project?, chatSession: ChatSession) {
    // Events are published for every project, so ones for another project, or with a null project,
    // are ignored.
    if (this.project != project) return

    // If chat session doesn't have a controller yet, create one for it
    if (chatSession.controller == null) {
      // deleteChatSession stops and destroys the session through chatSession.controller, so that
      // field must be set before the call.
      chatSession.controller = getControllerForChatSession(chatSession)
    }

    deleteChatSession(chatSession)
  }

  override fun onSessionDeleteRequest(project: Project?) {
    if (this.project != project) return
    deleteAllChatSessions()
  }

  override fun onRating(chatMessage: ChatMessage) {
    // Ratings are persisted only for messages with a turn id
    val chatTurnId = chatMessage.turnId
    if (chatTurnId != null) {
      persistenceService.updateRating(chatTurnId, chatMessage.rating.value)
    }
  }

  /**
   * Persists the new name before updating the in-memory name and toolbar. If the persistence call
   * throws, the session keeps its old name and the error is only logged.
   */
  override fun onSessionRenameRequest(
    project: Project,
    chatSession: ChatSession,
    newName: String,
    source: ChatSessionNameSource,
  ) {
    if (this.project != project) return
    try {
      // If a chat session was already renamed by the user, don't rename it by copilot
      if (chatSession.name.source.isUser() && source.isCopilot()) {
        return
      }

      log.trace("Attempting to rename chat session ${chatSession.name.value} to $newName")
      val controller = getControllerForChatSession(chatSession)
      persistenceService.renameSession(
        controller.session.toPersistedChatSession(project.name, client),
        newName,
        source.toPersistedChatSessionNameSource(),
      )
      when (source) {
        ChatSessionNameSource.USER -> controller.session.name.renameByUser(newName)
        ChatSessionNameSource.COPILOT -> controller.session.name.renameByCopilot(newName)
      }
      controller.component.chatSessionComponent.replaceToolbarForController(controller)
      log.trace("Renamed session ${controller.session.name.value} to $newName")
    } catch (e: Exception) {
      log.error("Failed to rename session", e)
    }
  }

  override fun onReferenceAddition(project: Project, virtualFile: VirtualFile) {
    if (this.project != project) return
    // Skips files already referenced so the input panel does not show a second chip for the same
    // file.
    val isCurrent = currentChatSessionController.currentReferences.contains(virtualFile)
    if (isCurrent) {
      return
    }
    currentChatSessionController.currentReferences.add(virtualFile)
    currentChatSessionController.component.chatSessionComponent.chatInputPanel.addExplicitReference(
      project,
      virtualFile,
    )
  }

  /**
   * Reference changes always apply to the current session, whatever session the component was
   * shown in.
   */
  override fun onReferenceRemoval(referenceComponent: ReferenceComponent) {
    if (this.project != referenceComponent.project) return
    val isCurrent = currentChatSessionController.currentReferences.contains(referenceComponent.virtualFile)
    if (isCurrent) {
      currentChatSessionController.currentReferences.remove(referenceComponent.virtualFile)
    }
    // The panel removal runs even when the file was not in currentReferences, so the component is
    // removed from the UI in either case.
    currentChatSessionController.component.chatSessionComponent.chatInputPanel
      .removeExplicitReference(referenceComponent)
  }

  /**
   * Text from an entry point is sent as both display and raw content, with no references, images
   * or model.
   */
  override fun onEntryPoint(content: String, project: Project?) {
    if (this.project != project) return
    ensureChatWindowIsOpen()
    sendMessage(content, content, currentChatSessionController.session)
  }

  /**
   * Ensures that the Copilot Chat tool window is visible
   */
  private fun ensureChatWindowIsOpen() {
    val toolWindowManager = ToolWindowManager.getInstance(project)
    // The tool window is looked up by this display id; if it is not registered, nothing is shown
    // and the message is still sent.
    val chatWindow = toolWindowManager.getToolWindow("GitHub Copilot Chat")
    if (chatWindow != null && !chatWindow.isVisible) {
      chatWindow.show(null)
    }
  }

  /**
   * Creates the message content, handling image attachments if vision is enabled for the selected model.
   * If vision is not enabled or no images are present, returns the text content as a string.
   * If vision is enabled and images are present, returns a list of content parts (text + images).
   */
  private fun createMessageWithImages(content: String, references: List<VirtualFile>, modelSupportsImages: Boolean): Any {
    // For example, references [Main.kt, shot.png] with a vision model give imageFiles [shot.png];
    // without vision the list is empty and the plain string is returned.
    val imageFiles = if (modelSupportsImages) {
      references.filter { isImageFile(it) }
    } else {
      emptyList()
    }

    if (imageFiles.isEmpty()) {
      return content // Plain text message
    }

    val contentParts = mutableListOf<ChatCompletionContentPart>()

    // Add text content
    contentParts.add(ChatCompletionContentPart.Text(text = content))
    
    // Add image content
    imageFiles.forEach { imageFile ->
      convertImageToBase64(imageFile)?.let { base64DataUrl ->
        val imagePart = ChatCompletionContentPart.ImageUrl(
          imageUrl = ChatCompletionContentPart.ImageUrl.ImageURL(
            url = base64DataUrl,
            detail = ChatCompletionContentPart.ImageUrl.ImageDetail.high
          )
        )
        contentParts.add(imagePart)
      }
    }

    // The result is either the String content or a List of content parts, so callers must handle
    // both kinds behind Any.
    return contentParts
  }

  override fun onUserMessage(
    content: String,
    chatSession: ChatSession,
    followUp: ChatFollowUp?,
    confirmation: ConfirmationResponse?,
    ignoredSkills: List<String>?,
    model: ModelId?,
  ) {
    // Messages for any session other than the current one are ignored.
    if (chatSession.id != currentChatSessionController.session.id) return

    // Copied with toList so later edits to currentReferences do not change the references of this
    // message while it is in flight.
    val references = currentChatSessionController.currentReferences.toList()

    // Check if the selected model supports vision
    val modelSupportsImages = when (model) {
      is ModelId.BuiltIn -> copilotModelService.getChatCopilotModelByModelFamily(model.model)?.supportsVision() ?: false
      else -> false
    }

    val rawContent = createMessageWithImages(content, references, modelSupportsImages)

    sendMessage(
      content = content,
      rawContent = rawContent,
      chatSession = chatSession,
      followUp = followUp,
      references = references,
      confirmation = confirmation,
      ignoredSkills = ignoredSkills,
      model = model,
    )
  }

  private fun sendMessage(
    content: String,
    rawContent: Any,
    chatSession: ChatSession,
    followUp: ChatFollowUp? = null,
    references: List<VirtualFile>? = null,
    confirmation: ConfirmationResponse? = null,
    ignoredSkills: List<String>? = null,
    model: ModelId? = null,
    cancelActiveResponses: Boolean = false,
  ) {
    // A locked session silently drops the message. With cancelActiveResponses the active responses
    // are stopped and the message goes through despite the lock.
    if (isLocked(chatSession) && !cancelActiveResponses) {
      return
    }

    if (cancelActiveResponses) {
      chatSession.controller?.stopActiveResponses()
    }

    // Requires the session to have a controller; the cast fails when it is null.
    val sessionController = chatSession.controller as ChatSessionController

    // Clear the follow-up suggestions
    sessionController.component.chatSessionComponent.updateFollowUps(emptyList())

    // Filter out image files from references since they will be handled via messageContent
    val fileReferences = references?.filterNot { isImageFile(it) }

    val chatMessage = ChatMessage(
      type = ChatMessageType.QUERY,
      user = chatSession.user,
      content = content,
      rawContent = rawContent,
      followUp = followUp,
      references = fileReferences?.toChatReferences() ?: emptyList(),
      agent = RemoteAgent.slugFromUserMessage(content, confirmation)?.let { remoteAgentService.getRemoteAgentBySlug(it) },
      ignoredSkills = ignoredSkills ?: emptyList(),
      confirmationResponse = confirmation,
      model = model,
    )

    // Add user message to UI with a response placeholder
    val messagePlaceholder =
      sessionController.component.chatSessionComponent
        .addUserMessageWithResponsePlaceholder(chatMessage)
    // Execute the request with handlers for persistence, the message component and follow-ups
    sessionController.executeRequest(
      chatMessage,
      listOf(
        PersistenceProgressHandler(chatMessage, sessionController, persistenceService),
        CopilotMessageComponentProgressHandler(messagePlaceholder, sessionController, remoteAgentService),
        FollowUpProgressHandler(sessionController),
      ),
    )
  }

  /**
   * Either branch goes through newChatSessionController with active true, so the returned
   * controller also becomes current. Only the new-session path writes to persistence here.
   */
  private fun getOrCreateChatSession(): ChatSessionController {
    // Fetch last active chat session from the persistence layer
    val lastActiveSession = persistenceService.getLastActiveSession()?.toChatSession(project, user)
    return lastActiveSession?.let { newChatSessionController(it) } ?: newChatSession()
  }

  fun newChatSession(): ChatSessionController {
    log.info("New chat session requested")

    // Restarts numbering of pasted images for the chat UI at the start of each new session.
    ImagePasteUtil.resetImageCounter(UiKindType.CHAT)

    // Persisted before its controller exists, so the session appears in stored history even if
    // nothing is ever sent.
    val chatSession = ChatSession(project = Optional.of(project), user = user)
    // Persist new chat session
    persistenceService.persistSession(chatSession.toPersistedChatSession(project.name, client))
    return newChatSessionController(chatSession)
  }

  /**
   * Every controller is registered in chatSessionsControllers. Only an active one replaces the
   * current controller and receives input focus.
   */
  private fun newChatSessionController(session: ChatSession, active: Boolean = true): ChatSessionController {
    val controller =
      ChatSessionController(
        chatSessionManager = this,
        persistenceService = persistenceService,
        session = session,
        remoteAgentService = remoteAgentService,
        copilotModelService = copilotModelService,
      )
    // The add and the switch of the current controller happen under one lock, so other
    // synchronized changes to the list cannot interleave with them.
    synchronized(chatSessionsControllers) {
      chatSessionsControllers.add(controller)

      if (active) {
        // Stop updating the previous chat session view; still null while the constructor initializes it
        currentChatSessionController?.component?.chatSessionComponent?.messagePanelScrollWorker?.stop()
        // Set the newly created screen as the current one
        currentChatSessionController = controller
        controller.component.chatSessionComponent.focusInputPanel()
      }
    }

    return controller
  }

  /**
   * Stops responses before destroying the controller so nothing keeps writing to a session that is
   * being removed. The current-session check reads chatSession.controller, so a session without a
   * controller never triggers a replacement.
   */
  override fun deleteChatSession(chatSession: ChatSession) {
    // Make sure a deleting chat session is not running anymore
    chatSession.controller?.stopActiveResponses()
    // Terminate the appropriate controller
    chatSession.controller?.destroyChatSession()

    synchronized(chatSessionsControllers) {
      chatSessionsControllers.removeAll { it.session.id == chatSession.id }
    }

    // Delete persisted session from storage
    persistenceService.deleteSession(chatSession.id)

    // If the deleted session was the current one -> replace it with a new session through a new publication
    if (chatSession.controller?.session?.id == currentChatSessionController.session.id) {
      log.debug("Deleting current chat session, creating a new one to replace it")
      // The create request is published synchronously on the application bus; its listener is
      // expected to create the replacement session.
      ApplicationManager.getApplication().messageBus.syncPublisher(ChatSessionCreateRequestListener.topic)
        .onSessionCreateRequest(project)
    }
  }

  /**
   * Stops and destroys every known controller, wipes storage, and then always requests a fresh
   * session, so the window is never left without one.
   */
  override fun deleteAllChatSessions() {
    // Make sure we don't have any running sessions
    chatSessionsControllers.forEach {
      it.stopActiveResponses()
      it.destroyChatSession()
    }
    synchronized(chatSessionsControllers) {
      chatSessionsControllers.clear()
    }
    // Delete all sessions from the persistence layer
    persistenceService.deleteAllSessions()
    // Create a new chat session through a new publication
    ApplicationManager.getApplication().messageBus.syncPublisher(ChatSessionCreateRequestListener.topic)
      .onSessionCreateRequest(project)
  }

  /**
   * Reads from storage on each call and builds new ChatSession objects, so they carry no
   * controller from this manager. A null limit is passed through unchanged.
   */
  override fun getChatSessions(limit: Int?): List<ChatSession> = persistenceService.getSessions(limit = limit).map {
    it.toChatSession(project, user)
  }

  /**
   * Adding an id that is already locked leaves the set unchanged, but the lock listeners are still
   * notified again.
   */
  override fun lockSession(chatSession: ChatSession) {
    synchronized(chatSessionLocks) {
      chatSessionLocks.add(chatSession.id)
      lockListeners.forEach { it.onLock(chatSession) }
    }
  }

  /**
   * Unlock listeners are notified even when the session was not locked.
   */
  override fun unlockSession(chatSession: ChatSession) {
    synchronized(chatSessionLocks) {
      if (isLocked(chatSession)) {
        chatSessionLocks.remove(chatSession.id)
      }
      unlockListeners.forEach { it.onUnlock(chatSession) }
    }
  }

  /**
   * synchronized is reentrant, so calling this from inside unlockSession while the same lock is
   * held does not block.
   */
  private fun isLocked(chatSession: ChatSession): Boolean =
    synchronized(chatSessionLocks) { chatSessionLocks.contains(chatSession.id) }

  override fun isUnlocked(chatSession: ChatSession): Boolean = !isLocked(chatSession)

  /**
   * Listeners are kept for the life of the manager; nothing here removes them.
   */
  override fun addUnlockListener(chatUnlockListener: ChatUnlockListener) {
    unlockListeners.add(chatUnlockListener)
  }

  override fun addLockListener(chatLockListener: ChatLockListener) {
    lockListeners.add(chatLockListener)
  }
}
