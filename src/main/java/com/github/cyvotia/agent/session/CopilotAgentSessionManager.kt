/*
 * Keeps one project's agent chat sessions in step with storage and with events from the rest of
 * the plugin. It builds on the base session manager: lookups fall back from in-memory controllers
 * to the persistence service, and create, delete and activate also write to that service.
 * Listeners subscribed at construction route tool edits, file creations, confirmations,
 * elicitations and coding agent messages to the current session's controller, but only when the
 * event's conversation id matches the current session. History, rename and delete requests run in
 * coroutines on the service scope, and entry point text is sent to the current session as an Ask
 * mode message.
 */
package com.github.cyvotia.agent.session

import com.github.cyvotia.UiKindType
import com.github.cyvotia.agent.CopilotAgentDataKeys
import com.github.cyvotia.agent.conversation.ConversationProgressHandler
import com.github.cyvotia.agent.conversation.CopilotAgentConversationProgressEvent
import com.github.cyvotia.agent.session.listener.AgentSessionCreateRequestListener
import com.github.cyvotia.agent.session.listener.AgentSessionDeleteRequestListener
import com.github.cyvotia.agent.session.listener.AgentSessionHistoryRequestListener
import com.github.cyvotia.agent.session.listener.AgentSessionRenameRequestListener
import com.github.cyvotia.agent.session.persistence.AgentSessionPersistenceService
import com.github.cyvotia.agent.session.persistence.PersistedAgentSessionNameSource
import com.github.cyvotia.agent.session.persistence.toAgentSession
import com.github.cyvotia.agent.session.persistence.toPersistedAgentSession
import com.github.cyvotia.agent.workingSet.AgentFileInWorkingSetListener
import com.github.cyvotia.chat.conversation.agent.tool.CreateFileToolEventListener
import com.github.cyvotia.chat.conversation.agent.tool.EditFileToolEventListener
import com.github.cyvotia.chat.conversation.agent.tool.ToolConfirmationListener
import com.github.cyvotia.chat.conversation.agent.tool.ToolConfirmationManager
import com.github.cyvotia.chat.conversation.agent.tool.ToolConfirmationRequest
import com.github.cyvotia.chat.conversation.agent.tool.ToolInvocationIdentifier
import com.github.cyvotia.chat.conversation.agent.tool.ToolInvocationListener
import com.github.cyvotia.chat.input.ChatMode
import com.github.cyvotia.chat.input.ChatModeChangeListener
import com.github.cyvotia.chat.input.CurrentChatModeHolder
import com.github.cyvotia.chat.input.DefaultChatModeChangeEvent
import com.github.cyvotia.chat.input.EntryPointListener
import com.github.cyvotia.chat.input.ModelId
import com.github.cyvotia.featureflags.CopilotFeatureFlagsListener
import com.github.cyvotia.github.codingAgent.lsp.CodingAgentMessageRequest
import com.github.cyvotia.github.codingAgent.lsp.CodingAgentRequestListener
import com.github.cyvotia.github.feature.FeatureFlagManager
import com.github.cyvotia.lang.agent.lsp.VirtualFileUri
import com.github.cyvotia.mcp.agent.lsp.ElicitationListener
import com.github.cyvotia.mcp.agent.lsp.MCPElicitationRequest
import com.github.cyvotia.platform.utils.ImagePasteUtil
import com.github.cyvotia.platform.utils.toVirtualFileByUrlOrNull
import com.github.cyvotia.util.AcknowledgeToken
import com.github.cyvotia.util.AcknowledgeTokenWithPayload
import com.intellij.ide.DataManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.application
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One instance per project; the injected coroutine scope is shared with every controller, popup
 * and history view this manager creates, so their work runs in the service's scope.
 */
@Service(Service.Level.PROJECT)
class CopilotAgentSessionManager(
    override val project: Project,
    private val coroutineScope: CoroutineScope,
) :
    AbstractSessionManager<CopilotAgentSession, CopilotAgentSessionController>(coroutineScope),
    AgentFileInWorkingSetListener,
    EditFileToolEventListener,
    CreateFileToolEventListener,
    AgentSessionCreateRequestListener,
    ToolConfirmationListener,
    ToolInvocationListener,
    ElicitationListener,
    CodingAgentRequestListener,
    AgentSessionHistoryRequestListener,
    AgentSessionRenameRequestListener,
    AgentSessionDeleteRequestListener,
    EntryPointListener,
    Disposable.Default {

    /**
     * Resolved through the getter on every access rather than stored in a field.
     */
    private val persistenceService: AgentSessionPersistenceService
        get() = AgentSessionPersistenceService.getInstance(project)

    /**
     * Last feature flag value this manager saw; each flag notification compares against it so the
     * custom agent handler runs only on a real change. It starts false, so a first notification
     * reporting the flag on triggers the handler.
     */
    private var isCustomAgentEnabled = false

    init {
        // Runs before the subscriptions below, so base setup is finished before any bus event can
        // reach this instance.
        initialize()

        // Both connections use this service as parent Disposable, so every subscription is dropped
        // when the service is disposed. Project bus topics carry session requests, the working set
        // and entry points.
        project.messageBus.connect(this).apply {
            subscribe(AgentFileInWorkingSetListener.TOPIC, this@CopilotAgentSessionManager)
            subscribe(AgentSessionCreateRequestListener.TOPIC, this@CopilotAgentSessionManager)
            subscribe(AgentSessionHistoryRequestListener.TOPIC, this@CopilotAgentSessionManager)
            subscribe(AgentSessionRenameRequestListener.TOPIC, this@CopilotAgentSessionManager)
            subscribe(AgentSessionDeleteRequestListener.TOPIC, this@CopilotAgentSessionManager)
            subscribe(EntryPointListener.topic, this@CopilotAgentSessionManager)
        }
        // Tool, elicitation and coding agent topics are application wide, so events from any
        // project's conversations arrive here; each handler filters by conversation id.
        application.messageBus.connect(this).apply {
            subscribe(EditFileToolEventListener.TOPIC, this@CopilotAgentSessionManager)
            subscribe(CreateFileToolEventListener.TOPIC, this@CopilotAgentSessionManager)
            subscribe(ToolConfirmationListener.TOPIC, this@CopilotAgentSessionManager)
            subscribe(ToolInvocationListener.TOPIC, this@CopilotAgentSessionManager)
            subscribe(ElicitationListener.TOPIC, this@CopilotAgentSessionManager)
            subscribe(CodingAgentRequestListener.TOPIC, this@CopilotAgentSessionManager)
            subscribe(CopilotFeatureFlagsListener.TOPIC, CopilotFeatureFlagsListener { _ ->
                if (user == null) return@CopilotFeatureFlagsListener
                val customAgentEnabled = isCustomAgentEnabled
                isCustomAgentEnabled = FeatureFlagManager.isCustomAgentEnabled
                // Example: stored false, flag now true, so the handler is launched; a later
                // notification still reporting true finds no difference and launches nothing.
                if (customAgentEnabled != isCustomAgentEnabled) {
                    coroutineScope.launch { handleCustomAgentEnabledChanged(this@CopilotAgentSessionManager) }
                }
            })
        }
    }

    override fun createSessionControllerInstance(session: CopilotAgentSession): CopilotAgentSessionController {
        return CopilotAgentSessionController(project, coroutineScope, session)
    }

    /**
     * The lookup is keyed by user name and the stored record is turned back into a session for the
     * current user; null when storage has none.
     */
    override suspend fun getLastActiveSession(): CopilotAgentSession? =
        persistenceService.getLastActiveSession(user.name)?.toAgentSession(user)

    /**
     * Sessions with a live controller come from memory; otherwise storage is read, and null means
     * neither has the id.
     */
    override suspend fun getSession(id: String): CopilotAgentSession? =
        super.getSession(id)
            ?: persistenceService.getSession(id)?.toAgentSession(user)

    override suspend fun listSessions(limit: Int?): List<CopilotAgentSession> =
        persistenceService.listSessions(user.name, limit = limit).map { it.toAgentSession(user) }

    override suspend fun createSession(init: CopilotAgentSession.() -> Unit): CopilotAgentSession {
        // Reset image counter for new agent session
        ImagePasteUtil.resetImageCounter(UiKindType.AGENT)

        // The init block runs before the session is persisted, so whatever it sets is stored with
        // the new session.
        val session = CopilotAgentSession(user = user).apply(init)
        persistenceService.createSession(session.toPersistedAgentSession())
        return session
    }

    override suspend fun deleteSession(id: String) {
        // Looked up before deletion so its conversation id is still at hand for clearing
        // confirmation data afterwards.
        val session = getSession(id)
        // Delete from memory first, then from persistence
        super.deleteSession(id)
        persistenceService.deleteSession(id)
        // Clear conversationId from ToolConfirmationManager when session is deleted
        session?.conversationId?.let { conversationId ->
            ToolConfirmationManager.getInstance().clearConversationData(conversationId)
        }
    }

    /**
     * The activation time is stamped only after base activation returns; if it throws, storage is
     * left unchanged.
     */
    override suspend fun activateSession(id: String): CopilotAgentSession {
        val session = super.activateSession(id)
        persistenceService.updateActiveAt(id)
        return session
    }

    override suspend fun activateSession(session: CopilotAgentSession): CopilotAgentSession {
        val activatedSession = super.activateSession(session)
        persistenceService.updateActiveAt(session.id)
        return activatedSession
    }

    override fun invokeEvent(event: Nothing) {
        TODO("Not yet implemented")
    }

    /**
     * The membership check keeps a file from being added twice to the current session's working
     * set.
     */
    override fun onWorkingSetAddition(virtualFile: VirtualFile) {
        val controller = currentSessionController
        if (virtualFile in controller.getCurrentWorkingSet()) return
        controller.addWorkingSetItem(virtualFile)
    }

    /**
     * Removal happens only for files the current working set actually holds.
     */
    override fun onWorkingSetRemoval(virtualFile: VirtualFile) {
        val controller = currentSessionController
        if (virtualFile in controller.getCurrentWorkingSet()) {
            controller.removeWorkingSetItem(virtualFile)
        }
    }

    /**
     * Edits from other conversations are ignored. The path is turned into a URI and resolved; a
     * null result means no file exists yet, so the raw path is handed to the create-or-update path
     * instead of an edit.
     */
    override fun onDocumentEdit(identifier: ToolInvocationIdentifier, filePath: String, newContent: String) {
        if (currentSession.conversationId == identifier.conversationId) {
            val virtualFile = VirtualFileUri.from(LocalFileSystem.getInstance(), filePath).uri.toVirtualFileByUrlOrNull()
            if (virtualFile != null) { // exist
                withSessionController { it.editVirtualFile(identifier.turnId, virtualFile, newContent) }
            } else { // not exists, so a file creation
                withSessionController { it.createOrUpdateFile(identifier.turnId, filePath, newContent) }
            }
        }
    }

    /**
     * Like edits, creations count only for the conversation of the current session.
     */
    override fun onFileCreated(identifier: ToolInvocationIdentifier, filePath: String, content: String) {
        if (currentSession.conversationId == identifier.conversationId) {
            withSessionController { it.createOrUpdateFile(identifier.turnId, filePath, content) }
        }
    }

    /**
     * The decision is made on the EDT; when it is yes, a clean session is reused and activated
     * with the extra true argument, and a new session is created only when no clean one exists.
     */
    override fun onAgentSessionCreateRequest() {
        coroutineScope.launch {
            val shouldCreate = withContext(Dispatchers.EDT) { shouldCreateSession() }
            if (!shouldCreate) return@launch
            getCleanSession()?.let { activateSession(it, true); return@launch }
            activateSession(createSession())
        }
    }

    /**
     * The current session wins if clean; otherwise the first clean session among cached
     * controllers is returned, or null when there is none. Sessions held only in storage are not
     * checked.
     */
    private suspend fun getCleanSession(): CopilotAgentSession? {
        if (currentSession.isClean()) {
            return currentSession
        }
        return getSessionControllers().values.map { it.session }.firstOrNull { it.isClean() }
    }

    /**
     * The token is acknowledged, in a coroutine, only when the current controller accepts the
     * request; a rejected or foreign request leaves the token unacknowledged here.
     */
    override fun onToolConfirmationRequest(request: ToolConfirmationRequest, acknowledgeToken: AcknowledgeToken) {
        if (currentSession.conversationId == request.conversationId) {
            val acceptable = withSessionController { it.acquireConfirmation(request) }
            if (acceptable) {
                coroutineScope.launch { handleToolConfirmationAcknowledged(acknowledgeToken) }
            }
        }
    }

    /**
     * Timeouts are passed on only for the current session's conversation.
     */
    override fun onToolConfirmationTimeout(identifier: ToolInvocationIdentifier) {
        if (currentSession.conversationId == identifier.conversationId) {
            withSessionController { it.handleConfirmationTimeout(identifier) }
        }
    }

    /**
     * Same accept-then-acknowledge flow as tool confirmations, applied to MCP elicitation
     * requests.
     */
    override fun onElicitationRequest(request: MCPElicitationRequest, acknowledgeToken: AcknowledgeToken) {
        if (currentSession.conversationId == request.conversationId) {
            val acceptable = withSessionController { it.acquireElicitation(request) }
            if (acceptable) {
                coroutineScope.launch { handleElicitationAcknowledged(acknowledgeToken) }
            }
        }
    }


    /**
     * Coding agent messages are shown only when they belong to the current session's conversation.
     */
    override fun onCodingAgentMessage(request: CodingAgentMessageRequest) {
        if (currentSession.conversationId == request.conversationId) {
            withSessionController { it.showCodingAgentMessage(request) }
        }
    }

    /**
     * The popup is built on the calling thread and then shown from a coroutine.
     */
    override fun onRecentSessionHistoryRequest() {
        Logger.getInstance(CopilotAgentSessionManager::class.java).trace("Opening agent session history popup where the current session is ${this.currentSession.name.value}.")
        val popup = CopilotAgentSessionHistoryPopup(project, coroutineScope, this)
        coroutineScope.launch {
            showRecentSessionHistory(popup)
        }
    }

    /**
     * Same pattern as the recent history popup, using the view of all sessions.
     */
    override fun onAllSessionHistoryRequest() {
        val allSessionsView = CopilotAgentAllSessionsView(project, coroutineScope, this)
        coroutineScope.launch {
            showAllSessionHistory(allSessionsView)
        }
    }

    /**
     * The current session is renamed through its controller so the name shown in the open session
     * changes too.
     */
    override fun onSessionRenameRequest(sessionId: String, name: String, source: CopilotAgentSessionNameSource) {
        if (currentSession.id == sessionId) {
            withSessionController { it.renameSession(name, source) }
        } else {
            // Not the current session: rename it in storage and drop its cached controller.
            coroutineScope.launch {
                // The UI name source is carried over to the persisted enum through its string
                // value.
                persistenceService.renameSession(
                    sessionId = sessionId,
                    name = name,
                    source = PersistedAgentSessionNameSource.fromString(source.value),
                )
                invalidateSessionController(sessionId)
            }
        }
    }

    /**
     * Deletion runs asynchronously, so the request returns before storage and memory are updated.
     */
    override fun onSessionDeleteRequest(sessionId: String) {
        coroutineScope.launch {
            deleteSession(sessionId)
        }
    }

    /**
     * Conversation ids are collected before the controllers are invalidated, since the sessions
     * are read from those controllers. Only sessions with a cached controller and a non-empty
     * conversation id are cleared.
     */
    override fun onAllSessionDeleteRequest() {
        coroutineScope.launch {
            // Get all conversation IDs to clear data from ToolConfirmationManager
            val sessionConversationIds = getSessionControllers().values
                .map { it.session.conversationId }
                .filter { it.isNotEmpty() }

            // Storage deletion is keyed by user name, so it covers every stored session of this
            // user, not only cached ones.
            persistenceService.deleteAllSessions(user.name)
            invalidateAllSessionControllers()

            // Clear confirmation data for each deleted conversation
            val toolConfirmationManager = ToolConfirmationManager.getInstance()
            sessionConversationIds.forEach { conversationId ->
                toolConfirmationManager.clearConversationData(conversationId)
            }
        }
    }

    /**
     * Activates the target session first when needed, then relies on that activation making it
     * current, so the message goes through the current controller.
     */
    suspend fun sendMessage(sessionId: String, message: String, dataContext: DataContext, vararg progressHandlers: ConversationProgressHandler<CopilotAgentConversationProgressEvent>) {
        if (currentSession.id != sessionId) {
            activateSession(sessionId)
        }
        currentSessionController.sendMessage(message, dataContext, *progressHandlers)
    }

    /**
     * Events for other projects, or with no project, are ignored.
     */
    override fun onEntryPoint(content: String, project: Project?) {
        if (project != this.project) return

        val mode = this.project.service<CurrentChatModeHolder>().mode
        // Leaving Edit mode is announced synchronously; any listener may mark the event discarded,
        // in which case the entry point content is dropped.
        if (mode == ChatMode.Edit) {
            val event = DefaultChatModeChangeEvent(ChatMode.Ask, ChatMode.Edit)
            this.project.messageBus.syncPublisher(ChatModeChangeListener.TOPIC).onChatModeChanged(event)
            if (event.discarded) return
        }

        val source = currentSessionController.component
        // The context inherits the chat component's data and then forces Ask mode and turns off
        // adding the current file.
        val dataContext = SimpleDataContext.builder()
            .setParent(DataManager.getInstance().getDataContext(source))
            .add(CopilotAgentDataKeys.CHAT_MODE, ChatMode.Ask)
            .add(CopilotAgentDataKeys.INCLUDE_CURRENT_FILE, false)
            .build()
        currentSessionController.sendMessage(content, dataContext)
    }

    /**
     * Tool invocations follow the same filter and accept-then-acknowledge flow, with a token that
     * carries a Project payload.
     */
    override fun onToolInvocationRequest(
        identifier: ToolInvocationIdentifier,
        ackToken: AcknowledgeTokenWithPayload<Project>,
    ) {
        if (currentSession.conversationId == identifier.conversationId) {
            val acceptable = withSessionController { it.isToolInvocationAcceptable(identifier) }
            if (acceptable) {
                coroutineScope.launch {
                    handleToolInvocationAcknowledged(ackToken)
                }
            }
        }
    }

    /**
     * Reads the model picker of the current session's input panel; null when that panel has no
     * model picker.
     */
    fun currentModel(): ModelId? {
        return currentSessionController.component.inputPanel.modelPickPanel?.selectedModel()
    }
}
