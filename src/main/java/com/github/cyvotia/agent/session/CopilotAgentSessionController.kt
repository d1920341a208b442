/*
 * Drives one agent chat session and its Swing component. User input becomes a request/response
 * message pair that is shown first and then sent on a pooled thread. Streamed progress events from
 * the inner ConversationProgressListener are merged into the latest response's content graph and
 * re-rendered on the EDT. The last active request, response and their components are the shared
 * state, and turn-scoped callbacks such as file edits, tool confirmations and elicitations are
 * acted on only when their turn id equals the last request's. Working-set changes flow one way,
 * from the view model's topics into session.workingSet and the persistence service, so callers
 * change the view model rather than the session. Restore-to-checkpoint queues the removed turn ids
 * for redo to replay later, while delete, retry and continue rebuild or resend turns from the
 * stored messages.
 */
package com.github.cyvotia.agent.session

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.CopilotPluginService
import com.github.cyvotia.agent.Constants
import com.github.cyvotia.agent.CopilotAgentDataKeys
import com.github.cyvotia.agent.chatMode.ChatModeChangeEvent
import com.github.cyvotia.agent.chatMode.ChatModeChangeListener
import com.github.cyvotia.agent.chatMode.ChatModeService
import com.github.cyvotia.agent.conversation.ConversationProgressHandler
import com.github.cyvotia.agent.conversation.ConversationService
import com.github.cyvotia.agent.conversation.CopilotAgentConversationProgressEvent
import com.github.cyvotia.agent.conversation.agent.CopilotAgentConversationService
import com.github.cyvotia.agent.conversation.listener.CopilotAgentConversationProgressListener
import com.github.cyvotia.agent.input.CopilotAgentInputWorkingSetViewModel
import com.github.cyvotia.agent.input.InputSendStopListener
import com.github.cyvotia.agent.message.CopilotAgentMessage
import com.github.cyvotia.agent.message.CopilotAgentMessageComponent
import com.github.cyvotia.agent.message.CopilotAgentMessageContentsLayout
import com.github.cyvotia.agent.message.CopilotAgentMessageStatus
import com.github.cyvotia.agent.message.CopilotAgentMessageType
import com.github.cyvotia.agent.message.CopilotAskMessageContentsLayout
import com.github.cyvotia.agent.message.Message
import com.github.cyvotia.agent.message.MessageContent
import com.github.cyvotia.agent.message.MessageContentsLayout
import com.github.cyvotia.agent.message.ReDoLastRequestAction
import com.github.cyvotia.agent.message.WorkingSetData
import com.github.cyvotia.agent.message.actions.DeleteMessageListener
import com.github.cyvotia.agent.message.contentRender.LoadingIndicatorState
import com.github.cyvotia.agent.message.hide
import com.github.cyvotia.agent.message.isResponse
import com.github.cyvotia.agent.message.reveal
import com.github.cyvotia.agent.message.tryMerge
import com.github.cyvotia.agent.messageBus.CopilotMessageBus
import com.github.cyvotia.agent.session.component.CopilotAgentSessionComponent
import com.github.cyvotia.agent.session.listener.ContinuationListener
import com.github.cyvotia.agent.session.listener.RedoLastRequestListener
import com.github.cyvotia.agent.session.listener.RestoreToCheckpointListener
import com.github.cyvotia.agent.session.persistence.AgentSessionPersistenceService
import com.github.cyvotia.agent.session.persistence.toPersistedChatSessionName
import com.github.cyvotia.agent.session.persistence.toPersistedAgentTurns
import com.github.cyvotia.agent.ui.AbstractCopilotWorkingSetViewModel
import com.github.cyvotia.agent.util.Graph
import com.github.cyvotia.agent.window.actions.AgentSessionHistoryAction
import com.github.cyvotia.agent.window.actions.NewAgentSessionAction
import com.github.cyvotia.chat.agent.RemoteAgent
import com.github.cyvotia.chat.agent.getRemoteAgentBySlug
import com.github.cyvotia.chat.agent.RemoteAgentService
import com.github.cyvotia.chat.conversation.agent.rpc.ChatAnnotation
import com.github.cyvotia.chat.conversation.agent.rpc.ChatCompletionContentPart
import com.github.cyvotia.chat.conversation.agent.rpc.ChatNotification
import com.github.cyvotia.chat.conversation.agent.rpc.ConfirmationRequest
import com.github.cyvotia.chat.conversation.agent.rpc.command.ModelInformation
import com.github.cyvotia.chat.conversation.agent.rpc.message.AgentRound
import com.github.cyvotia.chat.conversation.agent.rpc.message.Step
import com.github.cyvotia.chat.conversation.agent.tool.ToolConfirmationManager
import com.github.cyvotia.chat.conversation.agent.tool.ToolConfirmationRequest
import com.github.cyvotia.chat.conversation.agent.tool.ToolInvocationIdentifier
import com.github.cyvotia.chat.conversation.utils.toSensitiveAutoAllowKey
import com.github.cyvotia.chat.input.ChatMode
import com.github.cyvotia.chat.input.ModelId
import com.github.cyvotia.chat.message.references.ChatReference
import com.github.cyvotia.chat.message.references.DirectoryChatReference
import com.github.cyvotia.chat.message.references.FileChatReference
import com.github.cyvotia.chat.message.references.McpToolChatReference
import com.github.cyvotia.chat.message.references.toDirectoryChatReference
import com.github.cyvotia.chat.message.references.toFileChatReference
import com.github.cyvotia.chat.message.references.toMcpToolChatReference
import com.github.cyvotia.chat.session.persistence.ChatSessionPersistenceService
import com.github.cyvotia.chat.session.persistence.chatSessionsPersistenceService
import com.github.cyvotia.chat.user.Users
import com.github.cyvotia.diff.DiffPersistenceService
import com.github.cyvotia.diff.DiffService
import com.github.cyvotia.featureflags.CopilotFeatureFlagsListener
import com.github.cyvotia.github.codingAgent.lsp.CodingAgentMessageRequest
import com.github.cyvotia.github.feature.FeatureFlagManager
import com.github.cyvotia.mcp.agent.lsp.ElicitationManager
import com.github.cyvotia.mcp.agent.lsp.MCPElicitationRequest
import com.github.cyvotia.mcp.registry.actions.OpenMcpRegistryAction
import com.github.cyvotia.platform.utils.FileUtil
import com.github.cyvotia.platform.utils.convertImageToBase64
import com.github.cyvotia.platform.utils.isImageFile
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.util.getCurrentEditor
import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.util.application
import com.intellij.util.concurrency.annotations.RequiresEdt

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * CopilotAgentSessionController controls the CopilotAgentSession and its UI component.
 */
class CopilotAgentSessionController(
    val project: Project,
    private val coroutineScope: CoroutineScope,
    session: CopilotAgentSession,
    private val log: Logger = GitHubLogger(CopilotAgentSessionController::class.java)
) : AbstractSessionController<CopilotAgentSession, CopilotAgentMessage, CopilotAgentConversationProgressEvent>(session),
    SessionEventListener,
    RestoreToCheckpointListener,
    DeleteMessageListener,
    RedoLastRequestListener,
    ChatModeChangeListener,
    ContinuationListener {
    /**
     * Storage for chat sessions keyed by the session user's name; it is handed to the component,
     * which uses it for its own session UI.
     */
    private val chatPersistenceService: ChatSessionPersistenceService = project.chatSessionsPersistenceService(session.user.name)

    /**
     * Project-level agent conversation service used to send requests, cancel replies and delete
     * turns on the conversation side.
     */
    public override val conversationService: ConversationService<CopilotAgentSession, CopilotAgentMessage, CopilotAgentConversationProgressEvent> = project.service<CopilotAgentConversationService>()

    private val chatModeService = project.service<ChatModeService>()

    /**
     * Bus local to this controller; the input panel, the conversation progress events and the
     * message actions reach this controller through topics subscribed in init.
     */
    internal val messageBus = CopilotMessageBus()

    /**
     * Looked up on every access instead of being cached in a field.
     */
    internal val persistenceService: AgentSessionPersistenceService
        get() = AgentSessionPersistenceService.getInstance(project)

    /**
     * The most recent request/response pair, set together in the private sendMessage. Progress
     * events, tool confirmations, elicitations and cancellation all act on these, and their turn
     * id is the filter that rejects callbacks from older or cancelled turns.
     */
    private var lastActiveRequestMessage: CopilotAgentMessage? = null
    private var lastActiveResponseMessage: CopilotAgentMessage? = null
    private var lastActiveRequestComponent: CopilotAgentMessageComponent? = null
    /**
     * Internal rather than private so code outside this class can reach the component of the
     * response currently being streamed.
     */
    internal var lastActiveResponseComponent: CopilotAgentMessageComponent? = null

    /**
     * Set while a cancellation runs so that a second stop request arriving meanwhile returns at
     * once instead of cancelling twice.
     */
    private val isCancelling = AtomicBoolean(false)
    /**
     * Turn ids from the last onTurnIdReply; a repeated reply with the same turn id skips the
     * sub-turn setup.
     */
    private var currentTurnId: String? = null
    private var currentParentTurnId: String? = null
    /**
     * Sub-turn widget that receives events carrying a parent turn id; null while a top-level turn
     * is streaming, and such events are then dropped.
     */
    private var currentSubTurn: MessageContent.SubTurn? = null
    /**
     * Turn ids removed by restoreToMessage, appended in component order; onRedoLastRequest
     * consumes them from the front.
     */
    private var deletedTurnIdsList: MutableList<String> = mutableListOf()

    /**
     * Application-level connection parented to the plugin service, which outlives this controller,
     * so dispose closes it explicitly.
     */
    private val featureFlagConnection = application.messageBus.connect(CopilotPluginService.getInstance())
    private val diffService = DiffService.getInstance(project)
    private val diffPersistenceService = DiffPersistenceService.getInstance(project)
    private val restoreHelper = AgentRestoreHelper(project, diffService)

    /**
     * The component gets the initial toolbar actions; they are rebuilt later whenever feature
     * flags change.
     */
    override val component = CopilotAgentSessionComponent(
        project,
        session,
        messageBus,
        buildToolbarActions(),
        chatPersistenceService
    )

    /**
     * Read from the component, so it must stay declared after the component property; the init
     * block relies on both being set.
     */
    private val workingSetViewModel: CopilotAgentInputWorkingSetViewModel = component.inputPanel.workingSetPanel.workingSetViewModel

    /**
     * Adapts the input panel's send and stop buttons to this controller's public sendMessage and
     * guarded onCancel.
     */
    private val inputSendStopListener = object : InputSendStopListener {
        override fun onSend(text: String, dataContext: DataContext) = sendMessage(text, dataContext)

        override fun onStop(dataContext: DataContext) { onCancel() }
    }

    /**
     * Persisted items are replayed into the view model before the working-set subscriptions below
     * are registered, so this replay is not fed back into session.workingSet or storage as new
     * additions.
     */
    init {
        initializeWorkingSet()
        restorePendingDiffs()
        // These two subscriptions are tied to the session's lifetime; the checkpoint, redo and
        // continuation subscriptions below are given no parent disposable.
        messageBus.subscribe(InputSendStopListener.TOPIC, inputSendStopListener, session)
        messageBus.subscribe(CopilotAgentConversationProgressListener.TOPIC, ConversationProgressListener(), session)
        messageBus.subscribe(RestoreToCheckpointListener.TOPIC, this)
        messageBus.subscribe(RedoLastRequestListener.TOPIC, this)
        messageBus.subscribe(ContinuationListener.TOPIC, this)
        // This connection is tied to this controller and ends when it is disposed.
        project.messageBus.connect(this).subscribe(ChatModeChangeListener.TOPIC, this)
        // The toolbar contents depend on a feature flag, so each flag change rebuilds the actions
        // on the EDT.
        featureFlagConnection.subscribe(CopilotFeatureFlagsListener.TOPIC, CopilotFeatureFlagsListener {
            runInEdt { updateToolbarActions() }
        })

        // Initial refresh so the toolbar matches the flags at construction time.
        runInEdt { updateToolbarActions() }
        workingSetViewModel.subscribe(AbstractCopilotWorkingSetViewModel.Topic.ItemAdded) { file ->
            val originalContent = try {
                FileUtil.getOriginalContent(file)
            } catch (e: Exception) {
                ""
            }
            val item = WorkingSetItem(
                file = file,
                originalContent = originalContent
            )
            // The session copy is updated synchronously before the storage write is started, so
            // readers of session.workingSet see the item at once.
            session.workingSet.add(item)
            // Started in place, so the store gets the item's writes in the order they happen here.
            coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) {
                persistenceService.addWorkingSetItem(session.id, item)
            }
        }
        // Removal matches by file URL, so every session item with that URL is dropped.
        workingSetViewModel.subscribe(AbstractCopilotWorkingSetViewModel.Topic.ItemRemoved) { file ->
            session.workingSet.removeIf { it.file.url == file.url }
            coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) {
                persistenceService.removeWorkingSetItem(session.id, file)
            }
        }
        // Every session item with the file's URL moves to PendingChanges carrying the proposed
        // content, which onCompleted later turns into working-set data for the turn.
        workingSetViewModel.subscribe(AbstractCopilotWorkingSetViewModel.Topic.ItemUpdated) { file, newContent ->
            val newState = WorkingSetItemState.PendingChanges(newContent)
            session.workingSet.filter { it.file.url == file.url }.forEach { it.state = newState }
            coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) {
                persistenceService.updateWorkingSetItemState(session.id, file, newState)
            }
        }
        // Fired once a file's pending update has been accepted or discarded; the items go back to
        // NoChange so hasPendingChanges no longer counts them.
        workingSetViewModel.subscribe(AbstractCopilotWorkingSetViewModel.Topic.ItemUpdateResolved) { file ->
            val newState = WorkingSetItemState.NoChange
            session.workingSet.filter { it.file.url == file.url }.forEach { it.state = newState }
            coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) {
                persistenceService.updateWorkingSetItemState(session.id, file, newState)
            }
        }

        // Registered with this controller as the parent disposable, so both listeners stop when
        // the controller is disposed.
        messageBus.subscribe(SessionEventListener.TOPIC, this, this)
        messageBus.subscribe(DeleteMessageListener.TOPIC, this, this)
    }

    /**
     * Returns the files in the current working set.
     */
    fun getCurrentWorkingSet(): Set<VirtualFile> {
        // Collapses items that share a file into one entry.
        return session.workingSet.map { it.file }.toSet()
    }

    /**
     * The MCP registry action is included first and only while its feature flag is on; redo,
     * history and new-session actions are always present in that order.
     */
    private fun buildToolbarActions(): List<AnAction> {
        return buildList {
            if (FeatureFlagManager.isMcpRegistryEnabled) {
                add(OpenMcpRegistryAction())
            }
            add(ReDoLastRequestAction(this@CopilotAgentSessionController))
            add(AgentSessionHistoryAction())
            add(NewAgentSessionAction())
        }
    }

    /**
     * Replays stored items into the view model; items stored with PendingChanges are also marked
     * updated with their content so the pending diff state shows again, and NoChange items are
     * only added.
     */
    private fun initializeWorkingSet() {
        for (workingSetItem: WorkingSetItem in session.workingSet) {
            workingSetViewModel.addItem(workingSetItem.file)
            when (val state = workingSetItem.state) {
                is WorkingSetItemState.PendingChanges -> {
                    workingSetViewModel.markItemUpdated(workingSetItem.file, state.content)
                }

                is WorkingSetItemState.NoChange -> {
                    // nothing to do here.
                }
            }
        }
    }

    /**
     * For each persisted diff whose file is invalid or no longer has a pending diff in
     * DiffService, the update is resolved, the file leaves the working set and the stored diff
     * record is deleted, so stale diffs are not shown again.
     */
    private fun restorePendingDiffs() {
        diffPersistenceService.restorePersistedDiffs { file ->
            val path = file.path
            if (diffPersistenceService.isFileInvalid(path) || !diffService.hasPendingDiff(file)) {
                workingSetViewModel.resolveItemUpdates(file)
                workingSetViewModel.removeItem(file)
                diffPersistenceService.removePendingDiff(file.path)
            }
        }
    }

    /**
     * Updates the chat input in the session.
     *
     * @param input the text input from the user.
     */
    fun updateInput(input: String) {
        // Equal input is not persisted again. session.input is updated on the calling thread, and
        // the write is started in place so the store gets the inputs in the order they happen here.
        if (session.input != input) {
            session.input = input
            coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) {
                persistenceService.updateInput(session.id, input)
            }
        }
    }

    /**
     * Add a virtual file to the working set.
     *
     * @param file the file to be added to the working set.
     */
    fun addWorkingSetItem(file: VirtualFile) {
        // Goes through the view model; its ItemAdded event is what records the item in
        // session.workingSet and storage.
        workingSetViewModel.addItem(file)
    }

    /**
     * Remove a virtual file from the working set.
     *
     * @param file the file to be removed from the working set.
     */
    fun removeWorkingSetItem(file: VirtualFile) {
        // Goes through the view model; its ItemRemoved event removes the session item and the
        // stored entry.
        workingSetViewModel.removeItem(file)
    }

    /**
     * Marks an existing virtual file in the working set as updated with new content.
     *
     * @param file the virtual file to update in the working set.
     * @param newContent the new content of the file.
     */
    fun markWorkingSetItemUpdated(file: VirtualFile, newContent: String) {
        // Goes through the view model; its ItemUpdated event sets PendingChanges on the session
        // item and persists it.
        workingSetViewModel.markItemUpdated(file, newContent)
    }

    /**
     * Sends a user message to the Copilot agent session.
     *
     * @param text the user input text
     * @param dataContext the current data context
     * @param progressHandlers optional progress handlers
     */
    fun sendMessage(text: String, dataContext: DataContext, vararg progressHandlers: ConversationProgressHandler<CopilotAgentConversationProgressEvent>) {
        // Remove any ContinueConfirmation items
        updateContentsAndRender {
            // Acts on the previous response, which is still the last active one here; removeIf
            // returns true only when something was removed, so a re-render happens only then.
            removeIf { it is MessageContent.ContinueConfirmation }
        }

        val model = dataContext.getData(CopilotAgentDataKeys.MODEL_ID)
        // With custom agents enabled the mode comes from ChatModeService, converted to a legacy
        // ChatMode plus its id; otherwise it is read from the data context and no custom id is
        // sent.
        val (chatMode, customChatModeId) = if (FeatureFlagManager.isCustomAgentEnabled) {
            val chatModeObj = (chatModeService.currentMode.value)
            chatModeObj.convertToLegacyChatMode() to chatModeObj.id
        } else {
            dataContext.getData(CopilotAgentDataKeys.CHAT_MODE) to null
        }
        val contextFiles = dataContext.getData(CopilotAgentDataKeys.CONTEXT_FILES)
        val includeCurrentFile = dataContext.getData(CopilotAgentDataKeys.INCLUDE_CURRENT_FILE) ?: false
        val agentSlug = dataContext.getData(CopilotAgentDataKeys.AGENT_SLUG)
        // The current editor is included only when the data context explicitly asks for it; a
        // missing flag counts as false.
        val currentEditor = if (includeCurrentFile) {
            project.getCurrentEditor(dataContext)
        } else {
            null
        }
        // Only this path records the prompt in input history and blocks submit; retry and continue
        // call the private overload directly and do neither.
        sendMessage(text, model, contextFiles, currentEditor, chatMode, customChatModeId, agentSlug, *progressHandlers)
        // add prompt to input history
        session.history.add(text, contextFiles ?: emptyList())
        // Submit stays blocked until onCompleted or doOnCancel calls allowSubmit again.
        component.preventSubmit()
    }

    /**
     * Builds the request and a placeholder response, makes them the last active pair, adds both
     * components, and sends the request inside runBlocking on a pooled thread, so the caller
     * returns once the components are added.
     */
    private fun sendMessage(
        text: String,
        model: ModelId?,
        contextFiles: List<VirtualFile>?,
        currentEditor: Editor?,
        chatMode: ChatMode?,
        customChatModeId: String?,
        agentSlug: String? = null,
        vararg progressHandlers: ConversationProgressHandler<CopilotAgentConversationProgressEvent>,
    ) {
        val request = newRequestMessage { msg ->
            msg.stringContent = text
            msg.rawContent = createMessageWithVirtualFiles(text, contextFiles ?: emptyList())
            msg.editor = currentEditor
            msg.agent = agentSlug?.let { createRemoteAgent(it) }
            // Non-empty lines get two trailing spaces, a Markdown hard break, except the last
            // line, and lines are joined with newlines. For example "a\n\nb" splits into "a", ""
            // and "b" and becomes "a  \n\nb".
            val lines = text.lines()
            val builder = StringBuilder()
            var line: String
            for (i in lines.indices) {
                line = lines[i]
                if (line.isNotEmpty()) {
                    builder.append(line)
                    // Do not add two spaces for the last line to be aligned with how IDE renders it
                    if (i != lines.lastIndex) {
                        builder.append("  ")
                    }
                }
                if (i != lines.lastIndex) {
                    builder.append("\n")
                }
            }
            val markdownText = builder.toString()
            msg.contents.add(
                MessageContent.Markdown(text = markdownText),
                messageContentsLayout = getMessageContentsLayout(chatMode)
            )
            // The current editor's file is added first, and its URI is also kept on its own as
            // currentFileUri for the UserMessageContext content.
            val references = mutableListOf<ChatReference>()
            var currentFileUri: String? = null
            val currentFile = currentEditor?.virtualFile
            if (currentFile != null) {
                currentFileUri = currentFile.toFileChatReference().uri
                // skip the current file if an equal file reference is already present
                val hasSameCurrentFile = references.any { it is FileChatReference && it.uri == currentFileUri }
                if (!hasSameCurrentFile) {
                    references.add(currentFile.toFileChatReference())
                }
            }
            // Directories become directory references, names ending in ".tool-type" (any case)
            // become MCP tool references with duplicates by URI skipped, and all other files
            // become file references.
            contextFiles?.forEach { file ->
                if (file.isDirectory) {
                    references.add(file.toDirectoryChatReference())
                } else if (file.name.endsWith(".tool-type", ignoreCase = true)) {
                    val mcpToolRef = file.toMcpToolChatReference()
                    val alreadyPresent = references.any { ref -> ref is McpToolChatReference && ref.uri == mcpToolRef.uri }
                    if (!alreadyPresent) {
                        references.add(mcpToolRef)
                    }
                } else {
                    references.add(file.toFileChatReference())
                }
            }
            // The UserMessageContext content is added even when there are no references.
            msg.contents.add(
                MessageContent.UserMessageContext(
                    references = references,
                    currentFileUri = currentFileUri
                ),
                messageContentsLayout = getMessageContentsLayout(chatMode)
            )
            // The hidden References content is what onRetryLastRequest reveals later to rebuild
            // the context files.
            if (references.isNotEmpty()) {
                msg.contents.add(
                    MessageContent.References(
                        references = references
                    ).hide(),
                    messageContentsLayout = getMessageContentsLayout(chatMode)
                )
            }
            // Model, mode and custom mode id are kept on the request so that retry and continue
            // can resend with the same settings.
            msg.model = model
            msg.chatMode = chatMode?.toString()
            msg.customChatModeId = customChatModeId
        }
        // The response starts with a loading indicator stored under the LOADING_INDICATOR id in
        // the Initial state; updateLoadingIndicatorState changes the first such content later.
        val response = newResponseMessage { msg ->
            msg.chatMode = chatMode?.toString()
            msg.customChatModeId = customChatModeId
            msg.contents.add(
                LOADING_INDICATOR,
                MessageContent.LoadingIndicator(CopilotAgentLoadingState.Initial),
                messageContentsLayout = getMessageContentsLayout(chatMode)
            )
        }

        // Both are assigned before the request is sent, so progress events arriving on the pooled
        // thread already find this response.
        lastActiveRequestMessage = request
        lastActiveResponseMessage = response

        lastActiveRequestComponent = component.addMessage(request)
        lastActiveResponseComponent = component.addMessage(response)

        application.executeOnPooledThread {
            runBlocking {
                sendMessage(request, *progressHandlers)
            }
        }
    }

    /**
     * Build list with plain text and images, if any.
     * @param content The user input text.
     * @param references List of virtual files to process (both images and text files).
     * @return List of ChatCompletionContentParts to send.
     */
    private fun createMessageWithVirtualFiles(
        content: String,
        references: List<VirtualFile>
    ): List<ChatCompletionContentPart> {
        val contentParts = mutableListOf<ChatCompletionContentPart>()
        // Add text first
        contentParts.add(ChatCompletionContentPart.Text(text = content))

        for (file in references) {
            if (isImageFile(file)) {
                val imageUrl = convertImageToBase64(file) // Convert image files to base64
                if (imageUrl != null) {
                    contentParts.add(
                        ChatCompletionContentPart.ImageUrl(
                            imageUrl = ChatCompletionContentPart.ImageUrl.ImageURL(
                                imageUrl,
                                ChatCompletionContentPart.ImageUrl.ImageDetail.high
                            )
                        )
                    )
                }
            } else {
                val reference = file.toFileChatReference()
                if (reference.uri.startsWith("mock:///")) {
                    val mockFileContent = FileUtil.getOriginalContent(file)
                    contentParts.add(
                        ChatCompletionContentPart.Text(
                            text = """
                        --- Content of ${file.name} ---
                        $mockFileContent
                        --- End of ${file.name} ---
                        """.trimIndent()
                        )
                    )
                }
            }
        }
        return contentParts
    }

    /**
     * The block fills the message before it is appended to session.messages, so the session never
     * holds a half-built message; requests are authored by the session user.
     */
    private fun newRequestMessage(block: (CopilotAgentMessage) -> Unit): CopilotAgentMessage {
        val message = CopilotAgentMessage(CopilotAgentMessageType.QUERY, session.user)
        block(message)
        session.messages.add(message)
        return message
    }

    /**
     * Responses are authored by the fixed agent user; like requests, they are appended after the
     * block has filled them.
     */
    private fun newResponseMessage(block: (CopilotAgentMessage) -> Unit): CopilotAgentMessage {
        val message = CopilotAgentMessage(CopilotAgentMessageType.RESPONSE, Users.copilotUser)
        block(message)
        session.messages.add(message)
        return message
    }

    /**
     * Handles only QUERY messages. The UI removal and the stored-turn deletion happen even when
     * the conversation id or turn id is blank, but the conversation-side deleteTurn needs both.
     * Any exception is logged and not rethrown.
     */
    fun removeUserMessage(message: CopilotAgentMessage) {
        try {
            if (message.type == CopilotAgentMessageType.QUERY) {
                // Remove Message from UI.
                component.removeUserMessage(message)
                val conversationId = session.conversationId
                val turnId = message.turnId
                coroutineScope.launch(Dispatchers.IO) {
                    turnId?.let { persistenceService.deleteTurn(session.id, it) }
                }
                // Call API to delete turn
                if (conversationId.isNullOrBlank() || turnId.isNullOrBlank()) {
                    log.warn("Cannot delete message with empty conversation id or turn id")
                    return
                }
                conversationService.deleteTurn(session, message)
            } else {
                log.warn("The message is not a user message: ${message.stringContent}")
            }
        } catch (e: Exception) {
            log.error("Failed to remove user message: ${message.stringContent}", e)
        }
    }

    /**
     * Drops the given component and every component after it. Their turn ids, deduplicated in
     * order, are queued for redo and deleted from storage, while session.messages keeps the
     * messages so redo can add them back. For example, restoring at the second query of q1, r1,
     * q2, r2 queues the single turn id shared by q2 and r2.
     */
    private fun restoreToMessage(messageComponent: CopilotAgentMessageComponent) {
        val components = component.messageComponents
        val idx = components.indexOf(messageComponent)
        if (idx == -1) {
            // the message component is not found
            return
        }
        // Collect turnIds of all messages that come after the given checkpoint (inclusive).
        val messageComponents = components.slice(idx..<components.count()).filterIsInstance<CopilotAgentMessageComponent>()
        val deletedTurnIds = messageComponents.mapNotNull { it.message.turnId }.toSet()
        deletedTurnIdsList.addAll(deletedTurnIds)
        coroutineScope.launch(Dispatchers.IO) {
            persistenceService.deleteTurns(session.id, deletedTurnIds)
        }

        component.removeCurrentAndBelowComponents(messageComponent)
        runInEdt {
            // The toolbar is refreshed on the EDT so the redo action can reflect the newly queued
            // turn ids.
            component.updateToolBar()
        }
    }

    /**
     * Resends the last active user message, enabling "retry" functionality.
     */
    override fun onRetryLastRequest() {
        // Removes the last pair from both the session and the UI, then resends with the same text,
        // model, mode and agent. A missing or unparsable mode falls back to Agent. Context files
        // come from the hidden References content, keeping only file and directory references
        // whose URLs still resolve, and the editor is taken fresh from the component's data
        // context.
        val request = lastActiveRequestMessage ?: return
        lastActiveRequestMessage?.apply { session.messages.remove(this) }
        lastActiveResponseMessage?.apply { session.messages.remove(this) }
        lastActiveRequestComponent?.apply { component.removeMessage(this) }
        lastActiveResponseComponent?.apply { component.removeMessage(this) }

        val text = request.stringContent
        val model = request.model
        val chatMode = ChatMode.fromString(request.chatMode ?: "agent") ?: ChatMode.Agent
        val customChatModeId = request.customChatModeId
        val agentSlug = request.agent?.slug
        val contextFiles = request.contents
            .reveal()
            .filterIsInstance<MessageContent.References>()
            .flatMap { it.references }
            .mapNotNull {
                when (it) {
                    is FileChatReference -> {
                        VirtualFileManager.getInstance().findFileByUrl(it.uri)
                    }
                    is DirectoryChatReference -> {
                        VirtualFileManager.getInstance().findFileByUrl(it.uri)
                    }
                    else -> {
                        null
                    }
                }
            }
        val currentEditor = project.getCurrentEditor(DataManager.getInstance().getDataContext(component))

        sendMessage(text, model, contextFiles, currentEditor, chatMode, customChatModeId, agentSlug)
    }

    /**
     * Shows the given content as a pending agent change of the file and opens its diff.
     *
     * @param turnId The turn the edit belongs to
     * @param virtualFile The file being edited
     * @param newContent The AI-generated content to show in diff
     */
    fun editVirtualFile(turnId: String, virtualFile: VirtualFile, newContent: String) {
        // Only process currentRequest to eliminate complex state checking logic
        if (turnId != lastActiveRequestMessage?.turnId) {
            // AgentToolCall belongs to a canceled or old conversation, ignore it directly
            return
        }

        // filter out file content that is obviously already in place
        if (!FileUtil.contentHasChanges(virtualFile, newContent)) {
            return
        }

        runInEdt {
            // The item is added before it is marked updated, so the ItemAdded handler creates the
            // session item before ItemUpdated sets its PendingChanges state.
            addWorkingSetItem(virtualFile)
            markWorkingSetItemUpdated(virtualFile, newContent)
            // Show diff view
            workingSetViewModel.showDiff(virtualFile, forceNewDiffView = true)
        }
    }

    /**
     * Creates the file at the specified path if needed and shows the given content
     * as a pending agent change of it.
     *
     * @param turnId The turn the operation belongs to
     * @param filePath The absolute path of the file
     * @param content The content to show in diff
     */
    fun createOrUpdateFile(turnId: String, filePath: String, content: String) {
        // Only process currentRequest to eliminate complex state checking logic
        if (turnId != lastActiveRequestMessage?.turnId) {
            // AgentToolCall belongs to a canceled or old conversation, ignore it directly
            return
        }
        // The file is created or updated with empty content on disk; the real content is then
        // shown only as a pending change in the diff, for the user to accept or discard.
        val future = FileUtil.createOrUpdateFileWithTimeout(project, filePath, "")

        // The callback runs on whichever thread completes the future, so the working-set and diff
        // work is posted to the EDT; a missing file only logs the returned message.
        future.thenAccept { (virtualFile, message) ->
            if (virtualFile == null) {
                log.warn("Failed to create or update file at path: $filePath with $message")
                return@thenAccept
            }

            runInEdt {
                addWorkingSetItem(virtualFile)
                markWorkingSetItemUpdated(virtualFile, content)
                workingSetViewModel.showDiff(virtualFile, forceNewDiffView = true)
            }
        }
    }

    /**
     * Whether there's any pending changes in the working set.
     */
    fun hasPendingChanges(): Boolean {
        // True when any session item holds PendingChanges, that is, an update that has not been
        // accepted or discarded yet.
        return session.workingSet.any { it.state is WorkingSetItemState.PendingChanges }
    }

    fun discardAllChanges() {
        workingSetViewModel.discardAllChanges()
    }

    fun acceptAllChanges() {
        workingSetViewModel.acceptAllChanges()
    }

    /**
     * Returns false for other turns, or when there is no response to show the prompt in. A request
     * whose sensitive auto-allow key is allowed for the workspace or globally is accepted
     * asynchronously with no UI. Otherwise a ToolConfirmation content is appended to the current
     * response, laid out by the request's mode.
     */
    fun acquireConfirmation(request: ToolConfirmationRequest): Boolean {
        if (lastActiveRequestMessage?.turnId != request.turnId) {
            return false
        }

        val autoAllowKey = request.toSensitiveAutoAllowKey()
        if (autoAllowKey != null &&
            (ToolConfirmationManager.getInstance().isSensitiveWorkspaceAutoAllowed(project, autoAllowKey) ||
                ToolConfirmationManager.getInstance().isSensitiveAutoAllowed(autoAllowKey))
        ) {
            coroutineScope.launch {
                ToolConfirmationManager.getInstance().acceptConfirmation(request, project)
            }
            return true
        }

        val contents = lastActiveResponseMessage?.contents ?: return false
        contents.add(
            MessageContent.ToolConfirmation(request),
            messageContentsLayout = getMessageContentsLayout(lastActiveRequestMessage)
        )
        runInEdt {
            lastActiveResponseComponent?.renderContents(contents)
        }
        return true
    }

    /**
     * Handles timeout of a sampling confirmation request.
     *
     * Replaces the ToolConfirmation UI component with an Error component
     * displaying a timeout message to the user.
     *
     * @param identifier The tool invocation identifier for the timed-out request
     */
    fun handleConfirmationTimeout(identifier: ToolInvocationIdentifier) {
        if (lastActiveRequestMessage?.turnId != identifier.turnId) {
            return
        }

        val contents = lastActiveResponseMessage?.contents ?: return
        // The snapshot keeps the original order while the live graph is emptied and refilled in
        // place, so the component keeps rendering the same contents object.
        val contentList = contents.toList()
        // Only the first matching confirmation is replaced by the error; later ones with the same
        // identifier are dropped. For example Markdown, ToolConfirmation(x), Steps becomes
        // Markdown, Error, Steps.
        val toolConfirmationIndex = contentList.indexOfFirst {
            it is MessageContent.ToolConfirmation && it.request.identifier == identifier
        }
        if (toolConfirmationIndex == -1) {
            return
        }

        val errorContent = MessageContent.Error(
            message = "MCP sampling request timed out. The request was not confirmed within the allowed time.",
            code = 408,
            reason = "Timeout",
            modelName = null,
            modelProviderName = null
        )

        contents.removeIf { true }
        contentList.forEachIndexed { index, existingContent ->
            when {
                index == toolConfirmationIndex -> contents.add(errorContent)
                existingContent is MessageContent.ToolConfirmation && existingContent.request.identifier == identifier -> Unit
                else -> contents.add(existingContent, getMessageContentsLayout(lastActiveRequestMessage))
            }
        }

        runInEdt {
            lastActiveResponseComponent?.renderContents(contents)
        }
    }

    /**
     * Checks if the tool invocation matches the current active conversation.
     *
     * @param request The tool invocation identifier to check
     * @return Boolean indicating whether the tool invocation is acceptable
     */
    fun isToolInvocationAcceptable(request: ToolInvocationIdentifier): Boolean {
        // False while there is no active request or while its turn id has not arrived yet.
        val currentTurnId: String = lastActiveRequestMessage?.turnId ?: return false
        return currentTurnId == request.turnId
    }

    /**
     * Acquires user confirmation for an MCP elicitation request.
     *
     * Displays the elicitation UI to the user within the current conversation.
     *
     * @param request The MCPElicitationRequest containing elicitation details
     * @return true if the confirmation was successfully displayed in the conversation
     */
    fun acquireElicitation(request: MCPElicitationRequest): Boolean {
        // Same turn gating as acquireConfirmation; the content is appended through the graph's own
        // add rather than a contents layout.
        if (request.turnId != lastActiveRequestMessage?.turnId) {
            return false
        }
        val responseComponent = lastActiveResponseComponent ?: return false
        val contents = lastActiveResponseMessage?.contents ?: return false

        val requestContent = MessageContent.ElicitationRequest(
            request = request
        )

        contents.add(requestContent)
        runInEdt {
            responseComponent.renderContents(contents)
        }
        return true
    }

    fun showCodingAgentMessage(request: CodingAgentMessageRequest): Boolean {
        // Shown only for the current turn and only when a response and its component exist; laid
        // out by the request's mode.
        if (request.turnId != lastActiveRequestMessage?.turnId) {
            return false
        }
        val responseComponent = lastActiveResponseComponent ?: return false
        val contents = lastActiveResponseMessage?.contents ?: return false

        val messageContent = MessageContent.CodingAgentMessage(request = request)
        contents.add(messageContent, getMessageContentsLayout(lastActiveRequestMessage))
        runInEdt {
            responseComponent.renderContents(contents)
        }
        return true
    }

    /**
     * Called when the current user clicks on the cancel button to stop a prompt response.
     */
    private fun onCancel() {
        // getAndSet lets only one caller in at a time; the finally block clears the flag so later
        // turns can still be cancelled.
        if (isCancelling.getAndSet(true)) return

        try {
            doOnCancel()
        } finally {
            isCancelling.set(false)
        }
    }

    private fun doOnCancel() {
        // Order: stop replies on the conversation side, release waiting tool and elicitation jobs,
        // mark the response CANCELLED with a Cancelled content, finish the loading indicator, then
        // re-enable submit on the EDT.
        conversationService.cancelReplies(session)

        // Cancel any pending tool invocations
        cancelToolInvocations()

        lastActiveResponseMessage?.status = CopilotAgentMessageStatus.CANCELLED
        updateContentsAndRender {
            add(
                MessageContent.Cancelled,
                messageContentsLayout = getMessageContentsLayout(lastActiveResponseMessage)
            )
            true
        }

        completeLoadingIndicator()

        runInEdt {
            component.allowSubmit()
        }
    }

    /**
     * Cancels pending tool confirmations and elicitation requests of the current turn.
     */
    private fun cancelToolInvocations() {
        val conversationId = session.conversationId
        // No-op until the request has a turn id. Identifiers are built from every tool call in the
        // response's top-level AgentRound contents, combining the session's conversation id, this
        // turn id, the call id and the round id.
        val turnId = lastActiveRequestMessage?.turnId ?: return

        // Cancel pending confirmation
        val toolRequestIdentifiers = lastActiveResponseMessage?.contents?.filterIsInstance<MessageContent.AgentRound>()?.flatMap { agentRoundContent ->
            val agentRound = agentRoundContent.agentRound
            agentRound.toolCalls.orEmpty().map {
                ToolInvocationIdentifier(conversationId, turnId, it.id, agentRound.roundId)
            }
        }.orEmpty()
        toolRequestIdentifiers.forEach {
            ToolConfirmationManager.getInstance().cancelAwaitingJob(it)
        }

        // Cancel elicitation request
        cancelElicitationRequest()
    }

    /**
     * Cancels the pending elicitation requests of the current response.
     */
    private fun cancelElicitationRequest() {
        // Find all elicitation request identifiers
        val elicitationIdentifiers = lastActiveResponseMessage?.contents
            ?.filterIsInstance<MessageContent.ElicitationRequest>()
            ?.map { it.request.identifier }
            .orEmpty()
        elicitationIdentifiers.forEach {
            ElicitationManager.instance.cancelAwaitingJob(it)
        }
    }

    /**
     * Clears this conversation's sensitive auto-allow grants and releases waiting tool jobs before
     * closing the flag connection and the base class.
     */
    override fun dispose() {
        // Clean up sensitive auto-allow permissions on session dispose
        val conversationId = session.conversationId
        ToolConfirmationManager.getInstance().clearSensitiveAutoAllow(conversationId)

        cancelToolInvocations()
        featureFlagConnection.dispose()
        super.dispose()
    }

    /**
     * refresh the loading indicator state of current query
     */
    private fun refreshLoadingIndicatorState() {
        // Only top-level AgentRound contents decide whether any tool call has status "running". If
        // none is running the state is NoRunning; if one is running and no sub-turn is active it
        // is HasRunning; with an active sub-turn, the sub-turn's own rounds decide.
        val hasRunningToolCall = lastActiveResponseMessage?.contents
            ?.filterIsInstance<MessageContent.AgentRound>()
            ?.flatMap { it.agentRound.toolCalls.orEmpty() }
            ?.any { it.status == "running" } == true

        val loadingState = if (hasRunningToolCall) {
            val currentSubTurn = currentSubTurn
            if (currentSubTurn != null) {
                val subAgentHasRunningToolCall =
                    currentSubTurn.contents?.filterIsInstance<MessageContent.AgentRound>()
                        ?.flatMap { it.agentRound.toolCalls.orEmpty() }
                        ?.any { it.status == "running" } == true

                if (subAgentHasRunningToolCall) {
                    CopilotAgentLoadingState.HasRunningAgentToolCalls
                } else {
                    CopilotAgentLoadingState.NoRunningAgentToolCalls
                }
            } else {
                CopilotAgentLoadingState.HasRunningAgentToolCalls
            }
        } else {
            CopilotAgentLoadingState.NoRunningAgentToolCalls
        }

        updateLoadingIndicatorState(loadingState)
    }

    private fun completeLoadingIndicator() {
        updateLoadingIndicatorState(CopilotAgentLoadingState.Completed)
    }

    /**
     * Changes the first LoadingIndicator of the current response in place; this method itself
     * requests no re-render.
     */
    private fun updateLoadingIndicatorState(state: LoadingIndicatorState) {
        val contents = lastActiveResponseMessage?.contents ?: return

        contents.filterIsInstance<MessageContent.LoadingIndicator>().firstOrNull()?.apply {
            this.state = state
        }
    }

    /**
     * Removes the contents matched by [predicate] from the current response and adds the new content.
     */
    private inline fun <T : MessageContent> clearAndAddContent(
        messageContentsLayout: MessageContentsLayout,
        noinline predicate: (MessageContent) -> Boolean = { (it !is MessageContent.Cancelled && it !is MessageContent.ToolConfirmation) },
        newContent: () -> T
    ) {
        updateContentsAndRender {
            removeIf(predicate)
            add(newContent(), messageContentsLayout)
            true
        }
    }

    /**
     * Each existing content of type T is offered the update through tryMerge and the first that
     * accepts stops the search. Only when none accepts is new content added and a render
     * requested; a merge alone does not call renderContents from here.
     */
    private inline fun <reified T: MessageContent> addOrUpdateContent(
        messageContentsLayout: MessageContentsLayout,
        noinline tryMerge: T.() -> Boolean,
        newContent: () -> T
    ) {
        updateContentsAndRender {
            val isAlreadyAppliedToExistingContents = filterIsInstance<T>().any(tryMerge)
            if (!isAlreadyAppliedToExistingContents) {
                add(
                    newContent(),
                    messageContentsLayout
                )
                true
            } else {
                false
            }
        }
    }

    /**
     * Does nothing without an active sub-turn. New content goes into the sub-turn's own graph via
     * the layout and the sub-turn is notified; a successful merge sends no notification.
     */
    private inline fun <reified T: MessageContent> addOrUpdateSubTurnContent(
        messageContentsLayout: MessageContentsLayout,
        noinline tryMerge: T.() -> Boolean,
        newContent: () -> T
    ) {
        val subTurn = currentSubTurn ?: return
        val tryMergeSubTurnContents = subTurn.contents.filterIsInstance<T>().any(tryMerge)
        if (!tryMergeSubTurnContents) {
            messageContentsLayout.add(
                subTurn.contents,
                newContent()
            )
            subTurn.notifyContentsChanged()
        }
    }

    /**
     * Applies [block] to the contents of the current response and re-renders them when it returns true.
     */
    private inline fun updateContentsAndRender(block: Graph<MessageContent>.() -> Boolean) {
        val contents = lastActiveResponseMessage?.contents ?: return
        // The block runs on the calling thread; only the render is posted to the EDT. Without a
        // current response the block does not run at all.
        if (contents.block()) {
            runInEdt {
                lastActiveResponseComponent?.renderContents(contents)
            }
        }
    }

    /**
     * Renames this session and update the UI.
     *
     * @param newName the new session name
     * @param source the source of the new session name
     */
    fun renameSession(newName: String, source: CopilotAgentSessionNameSource) {
        // When rename reports no update, neither the UI nor storage is touched.
        val updated = session.name.rename(newName, source)
        if (!updated) return

        // Update UI components using EDT
        runInEdt {
            component.refreshSessionName()
        }

        // Persist changes to storage asynchronously
        coroutineScope.launch {
            persistenceService.renameSession(session.id, session.name.toPersistedChatSessionName())
        }
    }

    /**
     * Ignores discarded changes, runs only with custom agents enabled, and only for agent or ask
     * kinds of mode.
     */
    override fun onChatModeChanged(event: ChatModeChangeEvent) {
        if (event.discarded) {
            // Exclude discarded chat mode change events
            return
        }
        if (!FeatureFlagManager.isCustomAgentEnabled) {
            return
        }

        val mode = event.newMode
        if (!mode.isAgentKind() && !mode.isAskKind()) {
            return
        }

        // An empty session, or a last message that is not a successful response, hides the
        // suggestion panel.
        val lastMessageCompleted = session.messages.lastOrNull()?.let { message ->
            message.type.isResponse && message.status.isOk
        } ?: false

        // Show the suggestion panel only when the last response completed successfully.
        if (lastMessageCompleted) {
            component.chatSuggestNextPanel.showPanel(mode)
        } else {
            component.chatSuggestNextPanel.hidePanel()
        }
    }

    /**
     * After the user confirms, file states are computed from the components, the working set is
     * rebuilt from the components before the checkpoint, file contents are restored, the
     * checkpoint and everything after it are removed, and the checkpoint's prompt is put back in
     * the input.
     */
    override fun onRestoreToCheckpoint(messageComponent: CopilotAgentMessageComponent, message: CopilotAgentMessage) {
        if (!restoreHelper.confirmRestoration()) {
            return
        }

        val components = component.messageComponents
        val checkpointIndex: Int = components.indexOf(messageComponent)
        if (checkpointIndex == -1) return

        val affectedFiles = restoreHelper.findAffectedFiles(components, checkpointIndex)
        val filesToRestore = restoreHelper.determineFileRestorationStates(
            components, checkpointIndex, affectedFiles
        )
        // The range stops before the checkpoint, so only edits made before that message count.
        val workingSet = restoreHelper.extractWorkingSetDataFromComponents(components, 0..<checkpointIndex).toList()

        workingSetViewModel.clearItems()
        session.workingSet.clear()

        workingSet.forEach { workingSetData ->
            workingSetViewModel.addItem(workingSetData.file)
            if (workingSetData.newContent != null) {
                workingSetViewModel.markItemUpdated(workingSetData.file, workingSetData.newContent)
            }
            workingSetViewModel.showDiff(workingSetData.file, forceNewDiffView = true)
        }
        restoreHelper.restoreFiles(filesToRestore)
        restoreToMessage(messageComponent)
        updateInputText(message.stringContent)
    }

    /**
     * Sets the visible text and also stores it through updateInput, which skips the write if the
     * text is unchanged.
     */
    private fun updateInputText(input: String) {
        component.inputPanel.textInputArea.text = input
        updateInput(input)
    }

    /**
     * Replays the oldest queued turn: its stored turn is restored, pending changes are accepted
     * first, and its messages, still in session.messages, are added back to the UI. An empty id is
     * consumed and ignored.
     */
    override fun onRedoLastRequest() {
        if (deletedTurnIdsList.isEmpty()) return
        val turnIdToRedo = deletedTurnIdsList.removeAt(0)
        if (turnIdToRedo.isEmpty()) return
        coroutineScope.launch(Dispatchers.IO) {
            persistenceService.restoreTurn(session.id, turnIdToRedo)
        }
        workingSetViewModel.acceptAllChanges()
        val startComponentIndex: Int = component.messageComponents.size
        val messagesToRedo = session.messages.filter { it.turnId == turnIdToRedo }
        runInEdt {
            messagesToRedo.forEach { component.addMessage(it) }
            component.updateToolBar()
        }

        val components = component.messageComponents
        // The range starts one component before the previous end. For example, with four
        // components before the redo it scans from index 3 to the new end.
        val workingSet = restoreHelper.extractWorkingSetDataFromComponents(
            components,
            (startComponentIndex - 1)..<components.size
        ).toList()

        workingSet.forEach { workingSetData ->
            workingSetViewModel.addItem(workingSetData.file)
            if (workingSetData.newContent != null) {
                workingSetViewModel.markItemUpdated(workingSetData.file, workingSetData.newContent)
            }
            workingSetViewModel.showDiff(workingSetData.file, forceNewDiffView = true)
        }

        component.inputPanel.textInputArea.text = ""
        updateInput("")
    }

    /**
     * True while restored-away turn ids are still queued for redo.
     */
    fun haveRequestToRedo(): Boolean {
        return deletedTurnIdsList.isNotEmpty()
    }

    private fun updateToolbarActions() {
        component.toolbarPanel.toolbarActionSection.replaceToolbarActions(buildToolbarActions())
    }

    @RequiresEdt
    fun checkPendingChanges(): Boolean {
        if (!this.hasPendingChanges()) return true

        // The count shown is the number of working-set files the view model reports as changed.
        val pendingFilesCount = getCurrentWorkingSet().count { file -> workingSetViewModel.hasChanges(file) }
        when (showConfirmationDialog(pendingFilesCount)) {
            Messages.YES -> {
                this.acceptAllChanges()
                return true
            }

            Messages.NO -> {
                this.discardAllChanges()
                return true
            }

            else -> return false
        }
    }

    /**
     * Yes, No and Cancel map to the accept, discard and cancel labels in that order.
     */
    private fun showConfirmationDialog(pendingFilesCount: Int): Int = Messages.showYesNoCancelDialog(
        project,
        CopilotBundle.get("copilot.agent.session.action.new.conversation.confirmation.message", pendingFilesCount),
        CopilotBundle.get("copilot.agent.session.action.new.conversation"),
        CopilotBundle.get("copilot.agent.session.action.new.conversation.confirmation.accept"),
        CopilotBundle.get("copilot.agent.session.action.new.conversation.confirmation.discard"),
        CopilotBundle.get("copilot.agent.session.action.new.conversation.confirmation.cancel"),
        Messages.getQuestionIcon()
    )

    /**
     * Expects the response directly after the request in session.messages; a request without a
     * following message is left alone. Pending changes must be resolved first.
     */
    override fun delete(message: Message) {
        if (!checkPendingChanges()) {
            return
        }
        val request = message as? CopilotAgentMessage ?: return

        val requestIndex = session.messages.indexOf(request)
        if (requestIndex == -1) {
            return
        }

        val responseIndex = requestIndex + 1
        if (responseIndex >= session.messages.size) {
            return
        }
        val response = session.messages[responseIndex]

        // The response is removed first because it has the higher index, so requestIndex stays
        // valid for the second removal.
        session.messages.removeAt(responseIndex)
        session.messages.removeAt(requestIndex)

        // UI components are matched by identity to the two removed message objects.
        component.removeMessagesIf {
            (it as? CopilotAgentMessageComponent)?.let { messageComponent ->
                (messageComponent.message === request || messageComponent.message === response)
            } == true
        }

        coroutineScope.launch(Dispatchers.IO) {
            request.turnId?.let { persistenceService.deleteTurn(session.id, it) }
        }
        conversationService.deleteTurn(session, request)
    }

    /**
     * Resends the literal text "Continue" with the last request's settings. Without a request,
     * model and files come from the component's data context. A missing or unparsable mode stays
     * null, which later selects the Ask layout. Only file and directory references are resolved
     * back to files.
     */
    override fun onContinue() {
        val request = lastActiveRequestMessage
        val dataContext = DataManager.getInstance().getDataContext(component)
        val model = request?.model ?: dataContext.getData(CopilotAgentDataKeys.MODEL_ID)
        val chatMode = request?.chatMode?.let { ChatMode.fromString(it) }
        val customChatModeId = request?.customChatModeId
        val agentSlug = request?.agent?.slug

        val references = request?.references
        val contextFiles = if (references != null) {
            references.mapNotNull {
                when (it) {
                    is FileChatReference -> {
                        VirtualFileManager.getInstance().findFileByUrl(it.uri)
                    }
                    is DirectoryChatReference -> {
                        VirtualFileManager.getInstance().findFileByUrl(it.uri)
                    }
                    else -> {
                        null
                    }
                }
            }
        } else {
            dataContext.getData(CopilotAgentDataKeys.CONTEXT_FILES)
        } ?: emptyList()

        val currentEditor = project.getCurrentEditor(dataContext)
        sendMessage(
            "Continue",
            model,
            contextFiles,
            currentEditor,
            chatMode,
            customChatModeId,
            agentSlug
        )
    }

    /**
     * One fixed slug gets a locally built agent; any other slug is looked up through
     * RemoteAgentService, and the result can be null.
     */
    private fun createRemoteAgent(agentSlug: String): RemoteAgent? = if (agentSlug == "github-copilot-coding-agent") {
        RemoteAgent(
            agentSlug,
            "GitHub Copilot Coding Agent",
            "AI assistant for code generation and editing",
            null
        )
    } else {
        RemoteAgentService().getRemoteAgentBySlug(agentSlug)
    }

    /**
     * Applies the conversation progress events to the active request and response messages.
     */
    internal inner class ConversationProgressListener: CopilotAgentConversationProgressListener {
        override fun onConversationIdReply(conversationId: String) {
            // Kept on the session; tool cancellation and message deletion read it later.
            session.conversationId = conversationId
        }

        /**
         * The id is copied to both active messages on every reply. A new top-level turn clears the
         * sub-turn; a turn with a parent becomes the new sub-turn widget appended to the response,
         * and the working set's file contents are snapshotted for it.
         */
        override fun onTurnIdReply(turnId: String, parentTurnId: String?) {
            lastActiveRequestMessage?.turnId = turnId
            lastActiveResponseMessage?.turnId = turnId

            if (currentTurnId == turnId /* Same turn as before, nothing to set up. */) return
            currentTurnId = turnId
            currentParentTurnId = parentTurnId

            if (parentTurnId == null) {
                // Started a top-level turn, subsequent events must go into top-level UI widgets.
                currentSubTurn = null
                return
            }

            // New turn for a subagent.
            val widget = MessageContent.SubTurn(turnId, parentTurnId).also { currentSubTurn = it }
            updateContentsAndRender {
                add(widget, getMessageContentsLayout(lastActiveResponseMessage))
                true
            }

            captureTurnStartFileState(turnId)
        }

        override fun onModelInformationReply(
            modelName: String?,
            modelProviderName: String?,
            modelBillingMultiplier: String?
        ) {
            val modelInformation = ModelInformation(modelName, modelProviderName, modelBillingMultiplier)
            // Stored on the response and pushed straight to its component.
            lastActiveResponseMessage?.modelInformation = modelInformation
            lastActiveResponseComponent?.updateModelInformation(modelInformation)
        }

        private fun captureTurnStartFileState(turnId: String) {
            session.workingSet.forEach { item ->
                try {
                    val currentContent = FileUtil.getOriginalContent(item.file)
                    // A single-entry map replaces any earlier snapshot, so each item keeps only
                    // the latest turn's content; a file that cannot be read keeps its previous
                    // map.
                    item.turnOriginalContent = mapOf(turnId to currentContent)
                } catch (e: Exception) {
                    log.warn("Failed to capture original content for file ${item.file.path}", e)
                }
            }
        }

        override fun onSteps(steps: List<Step>, parentTurnId: String?) {
            // Events with a parent turn id go to the active sub-turn and are dropped if there is
            // none; others merge into or are added to the top-level response. The same routing
            // applies to replies, references and agent rounds.
            if (parentTurnId != null) {
                addOrUpdateSubTurnContent<MessageContent.Steps>(
                    messageContentsLayout = getMessageContentsLayout(lastActiveResponseMessage),
                    tryMerge = { tryMerge(steps) },
                    newContent = { MessageContent.Steps(steps, false) }
                )
            } else {
                addOrUpdateContent<MessageContent.Steps>(
                    messageContentsLayout = getMessageContentsLayout(lastActiveResponseMessage),
                    tryMerge = { tryMerge(steps) },
                    newContent = { MessageContent.Steps(steps, false) }
                )
            }
        }

        override fun onConfirmationRequest(confirmationRequest: ConfirmationRequest) {
            // Not shown in the UI.
        }

        override fun onNotifications(notifications: List<ChatNotification>) {
            // Not shown in the UI.
        }

        override fun onReply(reply: String, annotations: List<ChatAnnotation>, parentTurnId: String?) {
            if (parentTurnId != null) {
                addOrUpdateSubTurnContent<MessageContent.Markdown>(
                    messageContentsLayout = getMessageContentsLayout(lastActiveResponseMessage),
                    tryMerge = { tryMerge(reply, annotations) },
                    newContent = { MessageContent.Markdown(reply, annotations) }
                )
            } else {
                addOrUpdateContent<MessageContent.Markdown>(
                    messageContentsLayout = getMessageContentsLayout(lastActiveResponseMessage),
                    tryMerge = { tryMerge(reply, annotations) },
                    newContent = { MessageContent.Markdown(reply, annotations) }
                )
            }
        }

        override fun onReferences(references: List<ChatReference>, parentTurnId: String?) {
            if (parentTurnId != null) {
                addOrUpdateSubTurnContent<MessageContent.References>(
                    messageContentsLayout = getMessageContentsLayout(lastActiveResponseMessage),
                    tryMerge = { tryMerge(references) },
                    newContent = { MessageContent.References(references) }
                )
            } else {
                addOrUpdateContent<MessageContent.References>(
                    messageContentsLayout = getMessageContentsLayout(lastActiveResponseMessage),
                    tryMerge = { tryMerge(references) },
                    newContent = { MessageContent.References(references) }
                )
            }
        }

        override fun onEditAgentRound(editAgentRound: AgentRound, parentTurnId: String?) {
            if (parentTurnId != null) {
                addOrUpdateSubTurnContent<MessageContent.AgentRound>(
                    messageContentsLayout = getMessageContentsLayout(lastActiveResponseMessage),
                    tryMerge = { tryMerge(editAgentRound) },
                    newContent = { MessageContent.AgentRound(editAgentRound) }
                )
            } else {
                addOrUpdateContent<MessageContent.AgentRound>(
                    messageContentsLayout = getMessageContentsLayout(lastActiveResponseMessage),
                    tryMerge = { tryMerge(editAgentRound) },
                    newContent = { MessageContent.AgentRound(editAgentRound) }
                )
            }

            // Merging a round can change tool call statuses, so the loading state is recomputed
            // after every round.
            this@CopilotAgentSessionController.refreshLoadingIndicatorState()
        }

        override fun onFilter(message: String) {
            // A filtered reply replaces the response contents, including the loading indicator,
            // keeping only Cancelled and ToolConfirmation contents.
            lastActiveResponseMessage?.status = CopilotAgentMessageStatus.FILTERED
            // Replace the existing contents with a Filter content
            clearAndAddContent(getMessageContentsLayout(lastActiveResponseMessage)) {
                MessageContent.Filter(message)
            }
        }

        override fun onError(message: String, code: Int?, reason: String?, modelName: String?, modelProviderName: String?) {
            // A null code or any code other than max tool calls reached marks the response ERROR
            // and appends an Error content.
            if (code == null || code != Constants.ERROR_CODE_MAX_TOOL_CALLS_REACHED) {
                lastActiveResponseMessage?.status = CopilotAgentMessageStatus.ERROR
                updateContentsAndRender {
                    add(
                        MessageContent.Error(message, code, reason, modelName, modelProviderName),
                        messageContentsLayout = getMessageContentsLayout(lastActiveResponseMessage)
                    )
                    true
                }
                return
            }

            // Reaching the tool-call limit is not treated as an error: the status stays as it is
            // and a continue prompt with a settings link is shown. The public sendMessage removes
            // that prompt when the user sends next.
            updateContentsAndRender {
                add(
                    MessageContent.ContinueConfirmation.build {
                        this.text(message)
                        this.text("\n\nYou can update the maximum tool attempts in ")
                        this.actionLink("settings", MessageContent.ActionLinkType.OpenSettingsCopilotChat)
                        this.text(".")
                    },
                    messageContentsLayout = getMessageContentsLayout(lastActiveResponseMessage)
                )
                true
            }
        }

        /**
         * Submit and the loading indicator are finished first; without a request, response or turn
         * id nothing further happens, so nothing is persisted.
         */
        override fun onCompleted() {
            component.allowSubmit()
            completeLoadingIndicator()
            val request = lastActiveRequestMessage ?: return
            val response = lastActiveResponseMessage ?: return
            val turnId = request.turnId ?: return

            // collapse the steps and add the hidden WorkingSet content to the request
            response.contents.filterIsInstance<MessageContent.Steps>().forEach { it.collapsed = true }
            if (session.workingSet.isNotEmpty()) {
                val workingSetData = session.workingSet.mapNotNull { item ->
                    try {
                        // Prefers this turn's snapshot and falls back to the item's original
                        // content; only items with pending changes produce data, and an item that
                        // throws is skipped.
                        val originalContent = item.turnOriginalContent[turnId] ?: item.originalContent
                        val newContent = when (val state = item.state) {
                            is WorkingSetItemState.PendingChanges -> state.content
                            is WorkingSetItemState.NoChange -> null
                        }
                        if (newContent != null) {
                            WorkingSetData(
                                file = item.file,
                                originalContent = originalContent,
                                newContent = newContent
                            )
                        } else {
                            null
                        }
                    } catch (_: Exception) {
                        null
                    }
                }
                if (workingSetData.isNotEmpty()) {
                    // The edits are stored as hidden WorkingSet content on the request, and the
                    // pair is moved to the end of session.messages.
                    request.contents.add(
                        MessageContent.WorkingSet(workingSetData).hide(),
                        messageContentsLayout = getMessageContentsLayout(lastActiveResponseMessage)
                    )
                    // Move the request and response to the end of the session messages
                    lastActiveRequestMessage?.let { session.messages.remove(it) }
                    lastActiveResponseMessage?.let { session.messages.remove(it) }
                    session.messages.add(request)
                    session.messages.add(response)
                    lastActiveRequestMessage = request
                    lastActiveRequestComponent?.updateToolbarActions()
                }
            }

            runInEdt {
                lastActiveResponseComponent?.updateToolbarActions()
            }

            // Clean up elicitation request after message completion
            cancelElicitationRequest()
            // Persist to storage.
            val turn = (listOf(request, response)).toPersistedAgentTurns(session.id).firstOrNull() ?: return
            coroutineScope.launch {
                persistenceService.saveTurn(session.id, turn)
            }

            component.chatSuggestNextPanel.showPanel(chatModeService.currentMode.value)
        }

        override fun onCancel() {
            // Routes through the controller's guarded onCancel, so a cancel event and the stop
            // button cannot run the cancellation at the same time.
            this@CopilotAgentSessionController.onCancel()
        }

        override fun onSuggestedTitle(title: String) {
            // Titles proposed during the conversation go through the same rename path, which may
            // decline them.
            renameSession(title, CopilotAgentSessionNameSource.COPILOT)
        }
    }

    companion object {
        /**
         * Id under which the response's loading indicator is added to its content graph.
         */
        const val LOADING_INDICATOR = "LOADING_INDICATOR"

        /**
         * The message's mode string is parsed; a null message, a null mode or an unknown string
         * all end up with the Ask layout.
         */
        private fun getMessageContentsLayout(message: CopilotAgentMessage?): MessageContentsLayout {
            return getMessageContentsLayout(message?.chatMode?.let { ChatMode.fromString(it) })
        }

        /**
         * A null mode means Ask; any mode other than Ask or Agent throws IllegalArgumentException,
         * so callers must only pass those two or null.
         */
        private fun getMessageContentsLayout(chatMode: ChatMode?): MessageContentsLayout {
            return when(chatMode?:ChatMode.Ask) {
                ChatMode.Ask -> CopilotAskMessageContentsLayout
                ChatMode.Agent -> CopilotAgentMessageContentsLayout
                else -> throw IllegalArgumentException("Unsupported chat mode: $chatMode")
            }
        }

        /**
         * Additions go through the layout, which decides where each content lands in the graph.
         */
        private fun Graph<MessageContent>.add(content: MessageContent, messageContentsLayout: MessageContentsLayout) {
            messageContentsLayout.add(this, content)
        }

        /**
         * Keyed variant used for the loading indicator.
         */
        private fun Graph<MessageContent>.add(id: String, content: MessageContent, messageContentsLayout: MessageContentsLayout) {
            messageContentsLayout.add(this, id, content)
        }
    }
}
