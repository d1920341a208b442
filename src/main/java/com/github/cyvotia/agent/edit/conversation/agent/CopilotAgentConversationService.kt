/*
 * Sends a user's edit message to the agent and routes the agent's progress back to a
 * ConversationProgressHandler. The first message of an uninitialized session creates a
 * conversation that carries earlier successful turns, and later messages continue it by id. Each
 * reply gets a fresh partial-result token. A listener registered with the client forwards only
 * progress whose token is still in activeTokens, dispatching it as begin, partial, completion or
 * error. activeTokens and the stored request promises are shared with cancelReplies, which clears
 * the tokens and cancels the promises so that in-flight replies stop reaching the handler.
 */
package com.github.cyvotia.agent.edit.conversation.agent

import com.github.cyvotia.agent.edit.conversation.ConversationProgressHandler
import com.github.cyvotia.agent.edit.conversation.ConversationService
import com.github.cyvotia.agent.edit.conversation.agent.rpc.FileInWorkingSet
import com.github.cyvotia.agent.edit.conversation.agent.rpc.partialResultToken
import com.github.cyvotia.agent.edit.conversation.agent.rpc.command.EditConversationCreateCommand
import com.github.cyvotia.agent.edit.conversation.agent.rpc.command.EditConversationDestroyCommand
import com.github.cyvotia.agent.edit.conversation.agent.rpc.command.EditConversationTurnCommand
import com.github.cyvotia.agent.edit.conversation.agent.rpc.message.CopilotEditsConversationResultProgress
import com.github.cyvotia.agent.edit.conversation.agent.rpc.message.EditConversationError
import com.github.cyvotia.agent.edit.message.EditMessage
import com.github.cyvotia.agent.edit.message.toStringContent
import com.github.cyvotia.agent.edit.message.workingSet.EditReference
import com.github.cyvotia.agent.edit.message.workingSet.FileEditReference
import com.github.cyvotia.agent.edit.message.workingSet.toFileEditReferences
import com.github.cyvotia.agent.edit.session.SessionController
import com.github.cyvotia.chat.conversation.agent.rpc.turnsBuilder
import com.github.cyvotia.chat.message.ChatMessageType
import com.github.cyvotia.lang.agent.lsp.AgentWorkspaceFolders
import com.github.cyvotia.lang.agent.rpc.JsonRpcErrorException
import com.github.cyvotia.platform.utils.FileService
import com.github.cyvotia.platform.utils.isRejected
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.settings.CopilotApplicationSettings
import com.github.cyvotia.settings.CopilotChatLocale

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

import org.jetbrains.concurrency.CancellablePromise

class CopilotAgentConversationService(
    override val sessionController: SessionController,
    private val log: Logger = GitHubLogger(CopilotAgentConversationService::class.java),
    private val client: CopilotAgentConversationClient = CopilotAgentConversationClient(),
    private val fileService: FileService = FileService()
) : ConversationService {

    /**
     * Promises of sent create and turn requests, kept so that cancelReplies can cancel them;
     * entries are removed only there.
     */
    private val conversationProgressPromises =
        mutableListOf<CancellablePromise<*>>()
    /**
     * Tokens whose progress is still wanted. A concurrent set is used because it is read in the
     * progress listener and written by onReply, the end branch, the send-failure path and
     * cancelReplies.
     */
    private val activeTokens = ConcurrentHashMap.newKeySet<String>()
    override suspend fun onReply(message: EditMessage, handler: ConversationProgressHandler) {
        val token = partialResultToken()

        // Clearing before adding leaves only the newest reply's token live, so a listener from an
        // earlier reply stops forwarding progress even if its request is still running.
        activeTokens.clear()
        activeTokens.add(token)

        // register a listener that filters by partial result token
        client.registerProgressListener({ progress, disposable ->
            if (progress.token == token && activeTokens.contains(token)) {
                // The checks run in order and only the first matching kind acts; any progress of
                // this token that matches none of them is still answered with true.
                if (progress.isEmptyProgress()) {
                    // empty progress
                    log.debug("Ignore empty progress for partial result token '${progress.token}'")
                } else if (progress.isBegin()) {
                    // begin
                    handler.onBegin(
                        progress.value[0],
                        disposable
                    )
                } else if (progress.isGeneratingCodeEdits()) {
                    // report generating code edits
                    handler.onPartialResult(progress.value)
                } else if (progress.isEnd()) {
                    // end
                    activeTokens.remove(token)
                    // The end progress carries any error in its first item. The token was removed
                    // just above, so progress arriving later with this token is ignored.
                    val error = progress.value[0].error
                    if (error != null) {
                        // A cancelled conversation is only logged, so a user-requested stop never
                        // reaches the handler as an error.
                        if (error.isCancelled()) {
                            log.debug("Conversation cancelled")
                        }else {
                            handler.onError(error)
                        }
                    } else {
                        handler.onComplete(progress.value)
                    }
                }
                true
            } else {
                false
            }
        }, CopilotEditsConversationResultProgress::class.java)
        // The listener is registered before the request is sent, so it is already in place for
        // progress on this token.
        val sendMessageResult = sendMessageToAgent(message, token, handler)
        when (sendMessageResult) {
            is SendMessageToAgentResult.Success<*> -> {
                val promise = sendMessageResult.promise
                // This reports failures of the request itself, as opposed to errors delivered in
                // end progress, which the listener handles.
                promise.onError { error ->
                    log.warn(error)
                    // Cancellations are dropped without notifying the handler.
                    if (error is CancellationException) {
                        return@onError
                    }
                    // A JSON-RPC error with a negative code (e.g. -1) shows the generic text. A
                    // non-negative code shows the server's message. Any other error shows its own
                    // message, and a null message falls back to the generic text.
                    var message = if (error is JsonRpcErrorException) {
                        if (error.code < 0) {
                            "An error occurred while processing your request. Please try again later."
                        } else {
                            error.message
                        }
                    } else {
                        error.message
                    } ?: "An error occurred while processing your request. Please try again later."
                    handler.onError(EditConversationError(message, false, false))
                }
                // Kept only after success, so cancelReplies can cancel this request later.
                conversationProgressPromises.add(promise)
            }

            is SendMessageToAgentResult.Error -> {
                // The token is dropped so that stray progress is ignored, the session is unlocked,
                // and the handler gets the cause's message, or an empty string if there is none.
                activeTokens.remove(token)
                sessionController.unlockSession()
                handler.onError(EditConversationError(sendMessageResult.cause.message ?: "", false, false))
            }
        }
    }

    /**
     * Chooses create when the session is not initialized and continue otherwise, then folds either
     * outcome into one result type. For create, PromiseRejectedError is a subclass of Error, so it
     * maps to SendMessageToAgentResult.Error with a PromiseRejectedException cause.
     */
    private fun sendMessageToAgent(
        message: EditMessage,
        partialResultToken: String,
        handler: ConversationProgressHandler
    ): SendMessageToAgentResult {
        return if (sessionController.session.isNotInitialized) {
            when (val result =
                createConversation(partialResultToken, message, sessionController.session.messages, handler)) {
                is CreateConversationResult.Error -> SendMessageToAgentResult.Error(result.cause)

                is CreateConversationResult.Success -> {
                    SendMessageToAgentResult.Success((result.cancellablePromise))
                }
            }
        } else {
            when (val result = continueConversation(message, partialResultToken, handler)) {
                is ContinueConversationResult.Error -> SendMessageToAgentResult.Error(result.cause)
                is ContinueConversationResult.Success -> SendMessageToAgentResult.Success((result.cancellablePromise))
            }
        }
    }

    private fun createConversation(
        partialResultToken: String,
        initialMessage: EditMessage,
        persistedMessages: List<EditMessage>,
        handler: ConversationProgressHandler
    ): CreateConversationResult {
        // Rebuilds history from persisted messages in order, keeping only those with an OK status
        // and only QUERY or RESPONSE types, then appends the new message as the last request. E.g.
        // [QUERY ok, RESPONSE ok, QUERY failed] plus the new message gives request, response,
        // request.
        val turns = turnsBuilder {
            persistedMessages.forEach { msg ->
                if (msg.status.isOk) {
                    when (msg.type) {
                        ChatMessageType.QUERY -> addRequest(msg.content.toStringContent())
                        ChatMessageType.RESPONSE -> addResponse(msg.content.toStringContent())
                        else -> {}
                    }
                }
            }
            addRequest(initialMessage.content.toStringContent())
        }
        // Only each working-set file's uri is sent.
        val files = initialMessage.workingSet.toFileReferences()
        // Null when the project has no agent workspace folder.
        val requestedTargetWorkspace = AgentWorkspaceFolders.asWorkspaceFolder(sessionController.session.project)?.uri?.uri
        // The language code comes from the chat natural-language setting, looked up by its display
        // name.
        val locale = CopilotChatLocale.getLocaleByDisplayLanguage(CopilotApplicationSettings.settings().chatNaturalLanguage).language
        val model = initialMessage.model?.model
        val provider = initialMessage.model?.providerName
        val createCommand =
            EditConversationCreateCommand(turns, partialResultToken, files, requestedTargetWorkspace, locale, model, provider)
        // A promise already rejected when returned yields PromiseRejectedError without attaching
        // callbacks. An exception thrown by the client call yields Error. Otherwise the promise is
        // returned with logging attached.
        return try {
            val promise = client.createConversation(createCommand)
            if (promise.isRejected()) {
                CreateConversationResult.PromiseRejectedError()
            } else {
                promise.onError { error ->
                    log.warn(error)
                }
                promise.onSuccess { _ ->
                    log.debug("Successfully created conversation.")
                }
                CreateConversationResult.Success(promise)
            }
        } catch (ex: Throwable) {
            CreateConversationResult.Error(ex)
        }
    }

    /**
     * Unlike create, no earlier messages are sent. The single turn is tied to the existing
     * conversation through the session's conversationId.
     */
    private fun continueConversation(
        message: EditMessage,
        partialResultToken: String,
        handler: ConversationProgressHandler
    ): ContinueConversationResult {
        val conversationId = sessionController.session.conversationId
        val turn = message.content.toStringContent()
        val files = message.workingSet.toFileReferences()
        val requestedTargetWorkspace = AgentWorkspaceFolders.asWorkspaceFolder(sessionController.session.project)?.uri?.uri
        val model = message.model?.model
        val provider = message.model?.providerName
        val continueCommand =
            EditConversationTurnCommand(turn, conversationId, partialResultToken, files, requestedTargetWorkspace, model, provider)
        return try {
            val promise = client.continueConversation(continueCommand)
            if (promise.isRejected()) {
                ContinueConversationResult.PromiseRejectedError()
            } else {
                promise.onError { error ->
                    log.warn(error)
                }
                promise.onSuccess { _ ->
                    log.debug("Successfully continued conversation.")
                }

                ContinueConversationResult.Success(promise)
            }
        } catch (ex: Throwable) {
            ContinueConversationResult.Error(ex)
        }
    }

    /**
     * Tokens are cleared first, so listeners stop forwarding progress even before the
     * cancellations take effect. A failing cancel is logged and the loop moves on to the remaining
     * promises.
     */
    override fun cancelReplies() {
        activeTokens.clear()

        conversationProgressPromises.forEach { promise ->
            try {
                promise.cancel()
            } catch (e: Exception) {
                log.warn(e)
            }
        }
        conversationProgressPromises.clear()
    }

    /**
     * Success is returned as soon as the request is issued without being rejected. A later failure
     * is only logged, and an Exception thrown by the client becomes Error.
     */
    override fun destroyConversation(destroyConversationCommand: EditConversationDestroyCommand): DestroyConversationResult {
        return try {
            val promise = client.destroyConversation(destroyConversationCommand)
            if (promise.isRejected()) {
                DestroyConversationResult.PromiseRejectedError()
            } else {
                promise.onError { error ->
                    log.warn(error)
                }
                promise.onSuccess { response ->
                    log.info("Successfully destroyed conversation: $response")
                }
                DestroyConversationResult.Success
            }
        } catch (e: Exception) {
            DestroyConversationResult.Error(e)
        }
    }

    /**
     * References go through toFileEditReferences first, and only the uri of each resulting file
     * reference is kept.
     */
    private fun List<EditReference>.toFileReferences(): List<FileInWorkingSet> {
        return this.toFileEditReferences().map { it.toFileReference() }
    }

    private fun FileEditReference.toFileReference(): FileInWorkingSet {
        return FileInWorkingSet(uri = this.uri)
    }
}
