/*
 * Connects chat sessions to a language agent over RPC and streams each reply back through a
 * progress handler. A reply either creates a conversation, replaying the session's stored messages
 * as turns, or continues the existing one by the conversation id kept on the session. Create and
 * turn responses write that id back to the session, and later turns read it. Progress
 * notifications are matched to a reply by a fresh work-done token, and the promise of each
 * successful send is kept so `cancelReplies` can cancel it. The rating, code block, delete and
 * destroy calls share one pattern: send a command, turn a rejected promise or a thrown exception
 * into an error result, and otherwise attach logging callbacks and return success.
 */
package com.github.cyvotia.chat.conversation.agent

import com.github.cyvotia.chat.conversation.ConversationProgressHandler
import com.github.cyvotia.chat.conversation.ConversationService
import com.github.cyvotia.chat.conversation.agent.context.ConversationContextListener
import com.github.cyvotia.chat.conversation.agent.context.CopilotAgentConversationContextListener
import com.github.cyvotia.chat.conversation.agent.rpc.Capabilities
import com.github.cyvotia.chat.conversation.agent.rpc.DirectoryReference
import com.github.cyvotia.chat.conversation.agent.rpc.Document
import com.github.cyvotia.chat.conversation.agent.rpc.FileReference
import com.github.cyvotia.chat.conversation.agent.rpc.PartialFollowUp
import com.github.cyvotia.chat.conversation.agent.rpc.Reference
import com.github.cyvotia.chat.conversation.agent.rpc.turnsBuilder
import com.github.cyvotia.chat.conversation.agent.rpc.workDoneToken
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationCreateCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationCreateCommandResponse
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationDestroyCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationRatingCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationTurnCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationTurnCommandResponse
import com.github.cyvotia.chat.conversation.agent.rpc.command.CopyCodeBlockCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.DeleteTurnCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.InsertCodeBlockCommand
import com.github.cyvotia.chat.conversation.agent.rpc.message.ConversationError
import com.github.cyvotia.chat.conversation.agent.rpc.message.ConversationProgress
import com.github.cyvotia.chat.message.ChatFollowUp
import com.github.cyvotia.chat.message.ChatMessage
import com.github.cyvotia.chat.message.ChatMessageType
import com.github.cyvotia.chat.message.references.ChatReference
import com.github.cyvotia.chat.message.references.FileChatReference
import com.github.cyvotia.chat.message.references.toDirectoryChatReferences
import com.github.cyvotia.chat.message.references.toFileChatReferences
import com.github.cyvotia.chat.session.SessionController
import com.github.cyvotia.lang.agent.lsp.AgentWorkspaceFolders
import com.github.cyvotia.lang.agent.rpc.JsonRpcErrorException
import com.github.cyvotia.platform.utils.FileService
import com.github.cyvotia.platform.utils.ProjectUtils
import com.github.cyvotia.platform.utils.isRejected
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.platform.utils.safelyDispose
import com.github.cyvotia.settings.CopilotApplicationSettings
import com.github.cyvotia.settings.CopilotChatLocale
import com.intellij.openapi.util.Disposer

import java.util.Collections
import java.util.concurrent.CancellationException

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.jetbrains.concurrency.CancellablePromise

/**
 * Collaborators default to fresh instances. A null context listener falls back to the one listener
 * shared through the companion object.
 */
class CopilotAgentConversationService(
    override val sessionController: SessionController,
    private val log: Logger = GitHubLogger(CopilotAgentConversationService::class.java),
    private val client: CopilotAgentConversationClient = CopilotAgentConversationClient(),
    private val fileService: FileService = FileService(),
    contextListener: ConversationContextListener? = null
) : ConversationService {
    /**
     * Holds the promise of every successful send from `onReply`. `cancelReplies` drains the list
     * while holding its lock. Nothing else removes entries, so finished promises stay in the list
     * until then.
     */
    private val conversationProgressPromises: MutableList<CancellablePromise<*>> = Collections.synchronizedList(mutableListOf())
    /**
     * An injected listener is used as is. Otherwise every instance built without one shares the
     * same companion listener.
     */
    private val contextListener: ConversationContextListener = contextListener ?: defaultContextListener
    private val retryConversationHandler: RetryConversationHandler = RetryConversationHandler()

    /**
     * Both helpers are started during construction, so `onReply` can use them at once.
     * `destroyConversation` disposes the retry handler again.
     */
    init {
        this.contextListener.start()
        this.retryConversationHandler.start()
    }

    /**
     * The progress listener is registered before the message is sent. Errors from the send itself
     * are reported through `handler.onError` and are not thrown.
     */
    override suspend fun onReply(message: ChatMessage, handler: ConversationProgressHandler) {
        // A new token for each reply, so the listener below reacts only to this reply's
        // notifications and ignores those of earlier replies.
        val workDoneToken = workDoneToken()

        // Gives the retry handler a callback that runs this same message and handler again in a
        // new coroutine. The retry then gets its own new token and listener.
        retryConversationHandler.rememberCallback { GlobalScope.launch { onReply(message, handler) } }

        // register listener for progress updates
        client.registerProgressListener({ progress, serviceDisposable ->
            if (progress.token != workDoneToken) return@registerProgressListener false

            // Notifications that are none of begin, report or end fall through here and still
            // return true.
            when {
                progress.isBegin() -> handler.onBegin(serviceDisposable)
                progress.isReport() -> handler.onProgress(progress.value)
                progress.isEnd() -> {
                    when {
                        // Unauthorized is checked before error. An end that carries both goes only
                        // to `onUnauthorized`.
                        progress.value.unauthorized != null -> handler.onUnauthorized(progress.value.unauthorized)
                        progress.value.error != null -> handler.onError(progress.value.error)
                        else -> handler.onComplete(progress.value)
                    }

                    // Disposed after whichever handler ran, so the listener's disposable is
                    // released on every end notification.
                    serviceDisposable.safelyDispose()
                }
            }

            true
        }, ConversationProgress::class.java)

        // A follow-up is sent only when the message has one. Only the conversation id and type are
        // kept.
        when (val result = sendMessageToAgent(message, workDoneToken, message.followUp?.toPartial())) {
            is SendMessageToAgentResult.Success<*> -> conversationProgressPromises.add(result.promise.apply {
                // Covers failures that happen after a successful send, such as an RPC error reply
                // or a cancellation from `cancelReplies`.
                onError { throwable ->
                    log.warn(throwable)
                    // A cancellation is logged but not reported, so cancelling a reply shows no
                    // error to the user.
                    if (throwable is CancellationException) return@onError

                    val errorMsg = when (throwable) {
                        is JsonRpcErrorException -> {
                            // Negative JSON-RPC codes get the generic text, so code -32603 shows
                            // "An error occurred…". A code of 0 or above shows the exception's own
                            // message. A null message also falls back to the generic text.
                            if (throwable.code < 0) "An error occurred while processing your request. Please try again later." else throwable.message
                        }

                        else -> throwable.message
                    } ?: "An error occurred while processing your request. Please try again later."

                    handler.onError(
                        ConversationError(
                            message = errorMsg,
                            responseIsIncomplete = false,
                            responseIsFiltered = false
                        )
                    )
                }
            })
            is SendMessageToAgentResult.Error -> {
                // Unlocks the session only on this synchronous failure path. Then it reports the
                // cause's message, or an empty string when the cause has none.
                sessionController.unlockSession()
                val errorMsg = (result.cause.message ?: "")
                handler.onError(
                    ConversationError(
                        message = errorMsg,
                        responseIsIncomplete = false,
                        responseIsFiltered = false
                    )
                )
            }
        }
    }

    /**
     * Creates a conversation while the session is not initialized and continues it otherwise. Both
     * result types are mapped onto one success/error result.
     */
    private fun sendMessageToAgent(
        message: ChatMessage, workDoneToken: String, followUp: PartialFollowUp?
    ): SendMessageToAgentResult {
        if (sessionController.session.isNotInitialized()) {

            return when (
                val result =
                    createConversation(workDoneToken, message, sessionController.session.messages)
            ) {
                is CreateConversationResult.Error -> SendMessageToAgentResult.Error(cause = result.cause)
                is CreateConversationResult.Success -> SendMessageToAgentResult.Success(result.cancellablePromise)
            }
        } else {
            return when (val result = continueConversation(message, workDoneToken, followUp)) {
                is ContinueConversationResult.Error -> SendMessageToAgentResult.Error(cause = result.cause)
                is ContinueConversationResult.Success -> SendMessageToAgentResult.Success(result.cancellablePromise)
            }
        }
    }

    private fun createConversation(
        workDoneToken: String, initialMessage: ChatMessage, persistedMessages: List<ChatMessage>
    ): CreateConversationResult {
        // Each stored message with an ok status adds a request or a response, and then its agent
        // slug is added whether or not its status is ok. For example, stored [query, response]
        // plus a new message gives request, slug, response, slug, request.
        val turns = turnsBuilder {
            persistedMessages.forEach { message ->
                if (message.status.isOk) {
                    when (message.type) {
                        // A query sends its raw content unless that renders as an empty string, in
                        // which case it falls back to the displayed content.
                        ChatMessageType.QUERY -> addRequest(if (message.rawContent.toString().isEmpty()) message.content else message.rawContent)
                        ChatMessageType.RESPONSE -> addResponse(message.content)
                        else -> {}
                    }
                }

                // Called for every stored message, including those with a null agent and those
                // skipped above.
                addAgentSlug(message.agent?.slug)
            }

            // Finally add the initial message
            addRequest(if (initialMessage.rawContent.toString().isEmpty()) initialMessage.content else initialMessage.rawContent)
        }
        // Tells the agent which skills this client's context listener can supply.
        val capabilities = Capabilities(contextListener.skillRegistry.skillIds)
        val references = initialMessage.references.toReferences()
        val currentDocument = getCurrentDocument()
        // Null when the session's project (the best project for a session without one) has no
        // workspace folder.
        val workspaceUri = AgentWorkspaceFolders.asWorkspaceFolder(sessionController.session.project.orElseGet(ProjectUtils::getBestProject))?.uri?.uri
        val source = sessionController.session.source.rpcValue
        // Looks up the locale from the chat language display name in the application settings and
        // sends its language code.
        val language = CopilotChatLocale.getLocaleByDisplayLanguage(CopilotApplicationSettings.settings().chatNaturalLanguage).language
        val ignoredSkills = initialMessage.ignoredSkills
        val modelName = initialMessage.model?.model
        val providerName = initialMessage.model?.providerName
        val createCommand =
            ConversationCreateCommand(turns = turns, workDoneToken = workDoneToken, capabilities = capabilities, references = references, doc = currentDocument, ignoredSkills = ignoredSkills, source = source, workspaceFolder = workspaceUri, userLanguage = language, model = modelName, modelProviderName = providerName)

        // Only the client call and the callback setup are inside the try. An exception while the
        // command is being built escapes this method.
        return try {
            val promise = client.createConversation(createCommand)

            when {
                // A promise that is already rejected gets its own result and no callbacks.
                promise.isRejected() -> CreateConversationResult.PromiseRejectedError()
                else -> {
                    promise.onError { throwable ->
                        log.warn(throwable)
                    }
                    // Stores the server's conversation id on the session, and
                    // `continueConversation` reads it for the next turn.
                    promise.onSuccess { result: ConversationCreateCommandResponse ->
                        sessionController.session.conversationId = result.conversationId
                    }

                    CreateConversationResult.Success(promise)
                }
            }
        } catch (ex: Throwable) {
            // Any throwable from the client call, including errors, becomes an error result
            // instead of propagating.
            CreateConversationResult.Error(cause = ex)
        }
    }

    private fun continueConversation(
        message: ChatMessage, workDoneToken: String, followUp: PartialFollowUp? = null
    ): ContinueConversationResult {
        // Read from the session, where it was written by the last create or turn response.
        val conversationId = sessionController.session.conversationId
        // Sent as is. Unlike `createConversation`, there is no fallback to the displayed content
        // when the raw content is empty.
        val rawContent = message.rawContent
        val references = message.references.toReferences()
        val currentDocument = getCurrentDocument()
        val workspaceUri = AgentWorkspaceFolders.asWorkspaceFolder(sessionController.session.project.orElseGet(ProjectUtils::getBestProject))?.uri?.uri
        val confirmationResponse = message.confirmationResponse
        val ignoredSkills = message.ignoredSkills
        val modelName = message.model?.model
        val providerName = message.model?.providerName
        val continueCommand =
            ConversationTurnCommand(message = rawContent, conversationId = conversationId, workDoneToken = workDoneToken, followUp = followUp, references = references, doc = currentDocument, ignoredSkills = ignoredSkills, workspaceFolder = workspaceUri, confirmationResponse = confirmationResponse, model = modelName, modelProviderName = providerName)

        return try {
            val promise = client.continueConversation(continueCommand)

            when {
                promise.isRejected() -> ContinueConversationResult.PromiseRejectedError()
                else -> {
                    promise.onError { throwable ->
                        log.warn(throwable)
                    }
                    // Overwrites the session's id with the one the server returns for this turn.
                    promise.onSuccess { result: ConversationTurnCommandResponse ->
                        sessionController.session.conversationId = result.conversationId
                    }

                    ContinueConversationResult.Success(promise)
                }
            }
        } catch (ex: Throwable) {
            ContinueConversationResult.Error(cause = ex)
        }
    }

    override fun cancelReplies() {
        // Each promise is cancelled on its own, so one failing cancel does not stop the rest. The
        // list is cleared as it is copied, so none is cancelled twice. Only promises from successful
        // sends are tracked.
        val promises = synchronized(conversationProgressPromises) {
            conversationProgressPromises.toList().also { conversationProgressPromises.clear() }
        }
        for (p in promises) {
            try {
                p.cancel()
            } catch (e: Exception) {
                log.warn(e)
            }
        }
    }

    /**
     * Success means only that the request was sent and not rejected at once. The server's answer
     * is only logged.
     */
    override fun rateChatMessage(chatMessage: ChatMessage): RateConversationMessageResult {
        return try {
            val conversationRatingCommand =
                ConversationRatingCommand.forMessage(sessionController.session, chatMessage, getCurrentDocument())
            val promise = client.rateConversationMessage(conversationRatingCommand)

            if (promise.isRejected()) {
                RateConversationMessageResult.PromiseRejectedError()
            } else {
                promise.onError { throwable ->
                    log.warn(throwable)
                }
                promise.onSuccess { result: String? ->
                    log.info("Successfully rated message: $result")
                }

                RateConversationMessageResult.Success
            }
        } catch (e: Exception) {
            RateConversationMessageResult.Error(e)
        }
    }

    override fun copyCodeBlock(copyCodeBlockCommand: CopyCodeBlockCommand): CopyCodeBlockResult {
        return try {
            // Sets the document on the caller's command object before sending it.
            copyCodeBlockCommand.doc = getCurrentDocument()

            val promise = client.copyCodeBlock(copyCodeBlockCommand)

            if (promise.isRejected()) {
                CopyCodeBlockResult.PromiseRejectedError()
            } else {
                promise.onError { throwable ->
                    log.warn(throwable)
                }
                promise.onSuccess { result: String? ->
                    log.info("Successfully copied code block: $result")
                }

                CopyCodeBlockResult.Success
            }
        } catch (e: Exception) {
            CopyCodeBlockResult.Error(e)
        }
    }

    override fun insertCodeBlock(insertCodeBlockCommand: InsertCodeBlockCommand): InsertCodeBlockResult {
        return try {
            insertCodeBlockCommand.doc = getCurrentDocument()

            val promise = client.insertCodeBlock(insertCodeBlockCommand)

            if (promise.isRejected()) {
                InsertCodeBlockResult.PromiseRejectedError()
            } else {
                promise.onError { throwable ->
                    log.warn(throwable)
                }
                promise.onSuccess { result: String? ->
                    log.info("Successfully inserted code block: $result")
                }

                InsertCodeBlockResult.Success
            }
        } catch (e: Exception) {
            InsertCodeBlockResult.Error(e)
        }
    }

    override fun deleteTurn(deleteTurnCommand: DeleteTurnCommand): DeleteTurnResult {
        return try {
            // Sent exactly as given. Unlike the code block commands, no current document is
            // attached.
            val promise = client.deleteTurn(deleteTurnCommand)

            if (promise.isRejected()) {
                DeleteTurnResult.PromiseRejectedError()
            } else {
                promise.onError { throwable ->
                    log.warn(throwable)
                }
                promise.onSuccess { result: String? ->
                    log.info("Successfully deleted turn: $result")
                }

                DeleteTurnResult.Success
            }
        } catch (e: Exception) {
            DeleteTurnResult.Error(e)
        }
    }

    override fun destroyConversation(destroyConversationCommand: ConversationDestroyCommand): DestroyConversationResult {
        return try {
            // Disposed before the destroy request is sent, so it is gone even when the request is
            // rejected or fails.
            Disposer.dispose(retryConversationHandler)

            val promise = client.destroyConversation(destroyConversationCommand)

            if (promise.isRejected()) {
                DestroyConversationResult.PromiseRejectedError()
            } else {
                promise.onError { throwable ->
                    log.warn(throwable)
                }
                promise.onSuccess { result: String? ->
                    log.info("Successfully destroyed conversation: $result")
                }

                DestroyConversationResult.Success
            }
        } catch (e: Exception) {
            DestroyConversationResult.Error(e)
        }
    }

    private fun ChatFollowUp.toPartial() = PartialFollowUp(this.id, this.type)

    /**
     * File references come first, then directory references. Each is sent by URI only.
     */
    private fun List<ChatReference>.toReferences(): List<Reference> {
        return this.toFileChatReferences().map { it.toFileReference() } +
            this.toDirectoryChatReferences().map { DirectoryReference(it.uri) }
    }

    private fun FileChatReference.toFileReference(): FileReference {
        return FileReference(uri = this.uri)
    }

    /**
     * Null when no file is current. The commands then carry a null document.
     */
    private fun getCurrentDocument(): Document? {
        val file = fileService.currentFile
        return if (file != null) Document(file.uri) else null
    }

    companion object {
        /**
         * Created lazily on first use and then kept for all later instances.
         */
        private var agentContextListener: ConversationContextListener? = null

        /**
         * Creates the shared listener the first time it is read and returns that same instance
         * afterwards.
         */
        private val defaultContextListener: ConversationContextListener
            get() {
                if (agentContextListener == null) {
                    agentContextListener = CopilotAgentConversationContextListener()
                }
                return agentContextListener!!
            }
    }
}
