/*
 * Bridges a project's agent chat sessions to the language server's conversation JSON-RPC commands.
 * The shared base class asks this service to build commands for creating, continuing, deleting a
 * turn in, and destroying a conversation. It also asks it to turn server progress notifications
 * and command results into the session's progress events. A single context listener is kept at
 * class level and shared by every instance; it supplies the skill ids sent when a conversation is
 * created.
 */
package com.github.cyvotia.agent.conversation.agent

import com.github.cyvotia.agent.conversation.CopilotAgentConversationProgressEvent
import com.github.cyvotia.agent.message.CopilotAgentMessage
import com.github.cyvotia.agent.message.CopilotAgentMessageType
import com.github.cyvotia.agent.session.CopilotAgentSession
import com.github.cyvotia.chat.conversation.agent.context.ConversationContextListener
import com.github.cyvotia.chat.conversation.agent.context.CopilotAgentConversationContextListener
import com.github.cyvotia.chat.conversation.agent.rpc.Capabilities
import com.github.cyvotia.chat.conversation.agent.rpc.DirectoryReference
import com.github.cyvotia.chat.conversation.agent.rpc.Document
import com.github.cyvotia.chat.conversation.agent.rpc.FileReference
import com.github.cyvotia.chat.conversation.agent.rpc.PartialFollowUp
import com.github.cyvotia.chat.conversation.agent.rpc.Reference
import com.github.cyvotia.chat.conversation.agent.rpc.ToolReference
import com.github.cyvotia.chat.conversation.agent.rpc.turnsBuilder
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationCreateCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationDestroyCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationTurnCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.DeleteTurnCommand
import com.github.cyvotia.chat.conversation.agent.rpc.message.ConversationError
import com.github.cyvotia.chat.conversation.agent.rpc.message.ConversationProgress
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationCreateCommandResponse
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationTurnCommandResponse
import com.github.cyvotia.chat.message.ChatFollowUp
import com.github.cyvotia.chat.message.references.ChatReference
import com.github.cyvotia.chat.message.references.toDirectoryChatReferences
import com.github.cyvotia.chat.message.references.toFileChatReferences
import com.github.cyvotia.chat.message.references.McpToolChatReference
import com.github.cyvotia.lang.agent.lsp.AgentWorkspaceFolders
import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand
import com.github.cyvotia.lang.agent.rpc.JsonRpcErrorException
import com.github.cyvotia.platform.utils.file
import com.github.cyvotia.platform.utils.uri
import com.github.cyvotia.settings.CopilotApplicationSettings
import com.github.cyvotia.settings.CopilotChatLocale
import com.github.cyvotia.util.getSelection
import com.github.cyvotia.util.getVisibleRange
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import java.util.concurrent.CancellationException
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises

/**
 * Project-level service that fills in the base class's conversion and command-building hooks for
 * agent sessions and messages, with ConversationProgress as the notification payload.
 */
@Service(Service.Level.PROJECT)
class CopilotAgentConversationService(private val project: Project) : AbstractCopilotAgentConversationService<CopilotAgentSession, CopilotAgentMessage, CopilotAgentConversationProgressEvent, CopilotAgentConversationContext, ConversationProgress>(
    ConversationProgress::class.java
) {

    /**
     * Comes from the companion object, so every instance reuses the same listener, and start()
     * runs again each time an instance is built.
     */
    private val contextListener = getDefaultContextListener().also { it.start() }

    override fun createConversationContext(
        session: CopilotAgentSession
    ): CopilotAgentConversationContext {
        // The context wraps the session; later commands read the conversation id, messages, source
        // and work-done token from it.
        return CopilotAgentConversationContext(session)
    }

    /**
     * Maps one progress notification to zero or one events, so callers must handle an empty list.
     */
    override fun convertToProgressEvent(
        context: CopilotAgentConversationContext,
        rpcProgress: ConversationProgress,
        disposable: Disposable
    ): List<CopilotAgentConversationProgressEvent> {
        // Checks run in order: begin, then report, then end. A notification matching none of them
        // falls through to the empty list.
        return if (rpcProgress.isBegin()) {
            listOf(CopilotAgentConversationProgressEvent.Begin)
        } else if (rpcProgress.isReport()) {
            listOf(CopilotAgentConversationProgressEvent.Progress(rpcProgress.value))
        } else if (rpcProgress.isEnd()) {
            listOf(
                when {
                    // Unauthorized is checked before error, so an end value carrying both yields
                    // only an Unauthorized event.
                    rpcProgress.value.unauthorized != null -> CopilotAgentConversationProgressEvent.Unauthorized(
                        rpcProgress.value.unauthorized
                    )
                    rpcProgress.value.error != null -> CopilotAgentConversationProgressEvent.Error(
                        rpcProgress.value.error
                    )
                    else -> CopilotAgentConversationProgressEvent.Complete(rpcProgress.value)
                }
            )
        } else {
            // No event is produced for an unrecognised progress kind; it is dropped rather than
            // treated as an error.
            emptyList()
        }
    }

    /**
     * Turns the outcome of sending a command into events. A successful send still settles later,
     * so a promise is returned in every case.
     */
    override fun convertToProgressEvent(
        result: ExecuteCommandResult
    ): Promise<List<CopilotAgentConversationProgressEvent>> {
        return when (result) {
            is ExecuteCommandResult.Success -> {
                // Plain promise settled by exactly one of the success or error callbacks below.
                // This hides the cancellable promise from callers.
                val promise = AsyncPromise<List<CopilotAgentConversationProgressEvent>>()

                // Create and turn responses give the same pair in this order: the conversation id
                // to sync, then the model name, provider and billing multiplier. A null multiplier
                // stays null instead of becoming text.
                result.cancellablePromise.onSuccess {
                    when (it) {
                        is ConversationCreateCommandResponse -> promise.setResult(
                            listOf(
                                CopilotAgentConversationProgressEvent.SyncConversationId(
                                    it.conversationId
                                ),
                                CopilotAgentConversationProgressEvent.SyncModelInformation(
                                    it.modelName,
                                    it.modelProviderName,
                                    it.modelBillingMultiplier?.toString()
                                )
                            )
                        )

                        is ConversationTurnCommandResponse -> promise.setResult(
                            listOf(
                                CopilotAgentConversationProgressEvent.SyncConversationId(
                                    it.conversationId
                                ),
                                CopilotAgentConversationProgressEvent.SyncModelInformation(
                                    it.modelName,
                                    it.modelProviderName,
                                    it.modelBillingMultiplier?.toString()
                                )
                            )
                        )

                        else -> {
                            // Any other response type still settles the promise, with no events,
                            // so callers waiting on it finish.
                            promise.setResult(listOf())
                        }
                    }
                }
                result.cancellablePromise.onError {
                    // A JSON-RPC error keeps the server's error code through
                    // ConversationError.from. The other error branches build ConversationError
                    // without a code.
                    if (it is JsonRpcErrorException) {
                        promise.setResult(
                            listOf(
                                CopilotAgentConversationProgressEvent.Error(
                                    error = ConversationError.from(
                                        it.errorMessage,
                                        false,
                                        false,
                                        it.code
                                    )
                                )
                            )
                        )
                    } else if (it is CancellationException) {
                        // Cancellation becomes a Cancel event, not an Error, so a stopped request
                        // is reported differently from a failed one.
                        promise.setResult(listOf(CopilotAgentConversationProgressEvent.Cancel))
                    } else {
                        // Any other failure is reported with its message, or empty text when the
                        // throwable has none.
                        promise.setResult(
                            listOf(
                                CopilotAgentConversationProgressEvent.Error(
                                    ConversationError(it.message ?: "", false, false)
                                )
                            )
                        )
                    }
                }
               // Returned before it settles; results arrive through the callbacks registered
               // above.
               promise
            }

            is ExecuteCommandResult.Error -> {
                // The command was never sent, so there is nothing to wait for and the error event
                // is resolved at once.
                Promises.resolvedPromise(
                    listOf(
                        CopilotAgentConversationProgressEvent.Error(
                            ConversationError(result.cause.message ?: "", false, false)
                        )
                    )
                )
            }
        }
    }

    /**
     * Destroys the server-side conversation named by the session's current conversation id.
     */
    override fun generateDestroyConversationCommand(context: CopilotAgentConversationContext): JsonRpcCommand<*> {
        return ConversationDestroyCommand(conversationId = context.session.conversationId)
    }

    /**
     * Removes one turn from the server conversation; the message's turnId picks the turn.
     */
    override fun generateDeleteTurnCommand(
        context: CopilotAgentConversationContext,
        message: CopilotAgentMessage
    ): JsonRpcCommand<*> {
        // A null turnId is sent as an empty string, not omitted.
        return DeleteTurnCommand(
            conversationId = context.session.conversationId,
            turnId = message.turnId ?: ""
        )
    }

    override fun generateContinueConversationCommand(
        context: CopilotAgentConversationContext,
        message: CopilotAgentMessage
    ): JsonRpcCommand<*> {
        // Sends one new turn on an existing conversation: only the current message, plus editor
        // document, selection, visible range and workspace folders. Earlier history is not resent.
        // Tool calls are marked as needing confirmation.
        return ConversationTurnCommand(
            workDoneToken = context.workDoneToken,
            conversationId = context.session.conversationId,
            message = message.rawContent,
            followUp = message.followUp?.toPartial(),
            references = message.references.toReferences(),
            doc = message.editor?.file?.uri?.let { Document(uri = it) },
            selection = message.editor?.getSelection(),
            visibleRanges = message.editor?.getVisibleRange()?.let { listOf(it) },
            ignoredSkills = message.ignoredSkills,
            workspaceFolder = AgentWorkspaceFolders.asWorkspaceFolder(project)?.uri?.uri,
            workspaceFolders = AgentWorkspaceFolders.getAllWorkspaceFolders(project),
            confirmationResponse = message.confirmationResponse,
            model = message.model?.model,
            modelProviderName = message.model?.providerName,
            chatMode = message.chatMode,
            customChatModeId = message.customChatModeId,
            agentSlug = message.agent?.slug,
            needToolCallConfirmation = true
        )
    }

    /**
     * Starts a new server conversation by replaying the session's history as turns, together with
     * the current message's references and editor context. Unlike the turn command, it also sends
     * capabilities, source and user language, but no follow-up or confirmation response.
     */
    override fun generateCreateConversationCommand(
        context: CopilotAgentConversationContext, message: CopilotAgentMessage
    ): JsonRpcCommand<*> {
        return ConversationCreateCommand(
            turns = turnsBuilder {
                // Messages are replayed in session order, so requests and responses alternate as
                // they were stored.
                context.session.messages.forEach {
                    // Messages whose status is not ok add no request or response text. Types other
                    // than query and response are skipped too.
                    if (it.status.isOk) {
                        when (it.type) {
                            // Fall back to the plain text when the raw content renders empty
                            CopilotAgentMessageType.QUERY -> addRequest(if (it.rawContent.toString().isEmpty()) it.stringContent else it.rawContent)
                            CopilotAgentMessageType.RESPONSE -> addResponse(it.stringContent)
                            else -> Unit
                        }
                    }
                    // Runs outside the status check, so every message, including failed ones,
                    // passes its agent slug, which may be null.
                    addAgentSlug(it.agent?.slug)
                }
            },
            workDoneToken = context.workDoneToken,
            capabilities = Capabilities(
                skills = contextListener.skillRegistry.skillIds
            ),
            references = message.references.toReferences(),
            doc = message.editor?.file?.uri?.let { Document(uri = it) },
            selection = message.editor?.getSelection(),
            visibleRanges = message.editor?.getVisibleRange()?.let { listOf(it) },
            ignoredSkills = message.ignoredSkills,
            workspaceFolder = AgentWorkspaceFolders.asWorkspaceFolder(project)?.uri?.uri,
            workspaceFolders = AgentWorkspaceFolders.getAllWorkspaceFolders(project),
            source = context.session.source.rpcValue,
            userLanguage = CopilotChatLocale.getLocaleByDisplayLanguage(
                CopilotApplicationSettings.settings().chatNaturalLanguage).language,
            model = message.model?.model,
            modelProviderName = message.model?.providerName,
            chatMode = message.chatMode,
            customChatModeId = message.customChatModeId,
            needToolCallConfirmation = true
        )
    }

    /**
     * Only the follow-up's id and type are carried over to the RPC form.
     */
    private fun ChatFollowUp.toPartial(): PartialFollowUp {
        return PartialFollowUp(id, type)
    }

    /**
     * Builds the RPC reference list by joining three groups in fixed order: file references, then
     * directory references, then MCP tool references. Chat references that fall into none of these
     * groups are not sent.
     */
    private fun List<ChatReference>.toReferences(): List<Reference> {
        return toFileChatReferences().map { FileReference(uri = it.uri) } +
            toDirectoryChatReferences().map { DirectoryReference(uri = it.uri) } +
            filterIsInstance<McpToolChatReference>().map { ToolReference(uri = it.uri, name = it.name, server = it.server, description = it.description) }
    }

    companion object {

        /**
         * Held in the companion object, so it outlives any single service instance and is shared
         * by all of them.
         */
        private var agentContextListener: ConversationContextListener? = null

        /**
         * Creates the listener on first use, stores it, and returns the stored one on later calls.
         */
        private fun getDefaultContextListener(): ConversationContextListener {
            return agentContextListener ?: CopilotAgentConversationContextListener().also {
                agentContextListener = it
            }
        }
    }
}
