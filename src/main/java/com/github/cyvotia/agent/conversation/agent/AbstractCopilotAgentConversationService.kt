/*
 * Runs agent conversations for sessions, and keeps one context per session id in
 * conversationContextStates. onReply creates or refreshes that context and registers a progress
 * listener that passes matching agent progress to the handler. It then sends a create or continue
 * command and turns the command result into events. The events from the last progress are held
 * back until the result events have been delivered. cancelReplies and destroyConversation clean up
 * using the listener connections and promises recorded in the session's state.
 */
package com.github.cyvotia.agent.conversation.agent

import com.github.cyvotia.agent.conversation.ConversationProgressEvent
import com.github.cyvotia.agent.conversation.ConversationProgressHandler
import com.github.cyvotia.agent.conversation.ConversationService
import com.github.cyvotia.agent.session.Session
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.lang.agent.registerProgressListener
import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand
import com.github.cyvotia.platform.utils.PromiseRejectedException
import com.github.cyvotia.platform.utils.isRejected
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Disposer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import org.jetbrains.concurrency.CancellablePromise
import org.jetbrains.concurrency.Promise

/**
 * Subclasses supply context creation, command building and conversion to events; rpcProgressClass
 * is the progress type the listener is registered for.
 */
abstract class AbstractCopilotAgentConversationService<
    TSession : Session,
    TMessage,
    TConversationProgressEvent : ConversationProgressEvent,
    TConversationContext : ConversationContext<TRpcProgress>,
    TRpcProgress : Any>(
    private val rpcProgressClass: Class<TRpcProgress>,
) : ConversationService<TSession, TMessage, TConversationProgressEvent> {
    /**
     * The service is looked up at construction, so building this class throws when the agent
     * process service is not available.
     */
    private val agentService =
        ApplicationManager.getApplication().getService(CopilotAgentProcessService::class.java)
            ?: throw RuntimeException("Cannot find service ${CopilotAgentProcessService::class.java.name} (classloader: ${CopilotAgentProcessService::class.java.classLoader}")

    abstract fun createConversationContext(session: TSession): TConversationContext

    /**
     * An entry is added on a session's first reply and removed only by cancelReplies, which
     * destroyConversation also calls.
     */
    private val conversationContextStates: MutableMap<String, ConversationState<TSession, TConversationContext>> =
        mutableMapOf()

    /**
     * A known session keeps its context and only refreshes it for the new turn, so progress from
     * earlier turns can be rejected; a new session gets a context stored with empty connection and
     * promise lists.
     */
    private fun refreshOrCreateConversationContext(
        session: TSession,
    ): TConversationContext {
        val conversationContextState = conversationContextStates[session.id]
        if (conversationContextState != null) {
            val existingContext = conversationContextState.context
            existingContext.refreshForNewTurn()
            return existingContext
        } else {
            val context = createConversationContext(session)
            // Ties the context to the session, so disposing the session also disposes the context
            // and everything registered to it.
            Disposer.register(session, context)
            conversationContextStates[session.id] =
                ConversationState(
                    session = session,
                    context = context,
                    progressConnections = mutableListOf(),
                    promises = mutableListOf(),
                )
            return context
        }
    }


    abstract fun convertToProgressEvent(
        context: TConversationContext,
        rpcProgress: TRpcProgress,
        disposable: Disposable,
    ): List<TConversationProgressEvent>

    abstract fun convertToProgressEvent(
        result: ExecuteCommandResult,
    ): Promise<List<TConversationProgressEvent>>

    override suspend fun onReply(
        session: TSession,
        message: TMessage,
        handler: ConversationProgressHandler<TConversationProgressEvent>,
    ) {
        val context = refreshOrCreateConversationContext(session)
        // These two values hold the final progress events back until the result events have gone
        // to the handler, whatever the order in which the two sides finish.
        val pendingLastProgressEvents = AtomicReference<List<TConversationProgressEvent>?>()
        val areResultEventsHandled = AtomicBoolean(false)
        val progressListenerConnection =
            agentService.registerProgressListener(
                rpcProgressClass,
            ) { rpcProgress, disposable ->
                if (!context.isRpcProgressAcceptable(rpcProgress)) return@registerProgressListener false

                val progressEvents =
                    convertToProgressEvent(
                        context,
                        rpcProgress,
                        disposable,
                    )

                val isLastProgress = context.isLastProgress(rpcProgress)

                // Ordering rule: if the final progress arrives before the result promise settles,
                // its events stay buffered until markResultEventsHandled flushes them. If the
                // result was already handled, they are flushed at once, so the handler always sees
                // result events before the final progress events.
                if (isLastProgress) {
                    storeLastProgressEvents(pendingLastProgressEvents, progressEvents)
                    if (areResultEventsHandled.get()) {
                        flushLastProgressEvents(pendingLastProgressEvents, handler)
                    }
                } else {
                    progressEvents.forEach { handler.on(it) }
                }

                if (isLastProgress) {
                    // The conversion above received this same disposable, so whatever it attached
                    // there is released once the turn's final progress is handled.
                    Disposer.dispose(disposable)
                }
                true
            }

        // The connection is recorded so cancelReplies can dispose it, and it is registered to the
        // context so disposing the context also releases it.
        conversationContextStates[session.id]?.progressConnections?.add(progressListenerConnection)
        Disposer.register(context, progressListenerConnection)

        val result =
            sendMessageToAgent(context, message)
        // Every failure reaches onError, so both branches mark the result as handled; otherwise
        // the buffered final events would never be flushed.
        convertToProgressEvent(result)
            .onSuccess { progress ->
                progress.forEach { handler.on(it) }
                markResultEventsHandled(areResultEventsHandled, pendingLastProgressEvents, handler)
            }.onError { error ->
                Logger.getInstance(AbstractCopilotAgentConversationService::class.java)
                    .warn("Error while processing reply for session ${session.id}", error)
                markResultEventsHandled(areResultEventsHandled, pendingLastProgressEvents, handler)
            }
        // Only successful executions yield a promise that cancelReplies can cancel later.
        if (result is ExecuteCommandResult.Success) {
            conversationContextStates[session.id]?.promises?.add(result.cancellablePromise)
        }
    }

    abstract fun generateCreateConversationCommand(
        context: TConversationContext,
        message: TMessage,
    ): JsonRpcCommand<*>

    abstract fun generateContinueConversationCommand(
        context: TConversationContext,
        message: TMessage,
    ): JsonRpcCommand<*>


    private fun sendMessageToAgent(
        context: TConversationContext,
        message: TMessage,
    ): ExecuteCommandResult {
        // The first turn sends the create command; the continue command is used once the context
        // reports that the conversation is initialized.
        val cmd =
            if (context.isConversationInitialized()) {
                generateContinueConversationCommand(context, message)
            } else {
                generateCreateConversationCommand(context, message)
            }
        return executeCommand(cmd)
    }

    /**
     * Never throws: an exception becomes Error, an already rejected promise becomes
     * promiseRejectError, and any other promise gets logging callbacks and is wrapped in Success.
     * destroyConversation and deleteTurn ignore this result.
     */
    private fun executeCommand(cmd: JsonRpcCommand<*>): ExecuteCommandResult =
        try {
            val promise =
                agentService
                    .executeCommand(cmd)
            if (promise.isRejected()) {
                ExecuteCommandResult.promiseRejectError()
            } else {
                promise
                    .onError {
                        Logger.getInstance(CancellablePromise::class.java).warn(it)
                    }.onSuccess {
                        Logger.getInstance(CancellablePromise::class.java)
                            .debug("Successfully execute command ${cmd.commandName}.")
                    }
                ExecuteCommandResult.Success(promise)
            }
        } catch (e: Exception) {
            ExecuteCommandResult.Error(e)
        }

    override fun cancelReplies(session: TSession) {
        // Removing the state first means the next onReply builds a fresh context; the removed
        // context itself is not disposed here.
        val conversationState = conversationContextStates.remove(session.id) ?: return

        val progressConnections = conversationState.progressConnections
        val promises = conversationState.promises

        for (progressConnection in progressConnections) {
            // Each disposal and cancellation has its own try, so one failure is logged and does
            // not stop the rest.
            try {
                Disposer.dispose(progressConnection)
            } catch (e: Exception) {
                Logger.getInstance(AbstractCopilotAgentConversationService::class.java).warn(e)
            }
        }
        for (promise in promises) {
            try {
                promise.cancel()
            } catch (e: Exception) {
                Logger.getInstance(AbstractCopilotAgentConversationService::class.java).warn(e)
            }
        }
    }

    abstract fun generateDestroyConversationCommand(context: TConversationContext): JsonRpcCommand<*>

    abstract fun generateDeleteTurnCommand(
        context: TConversationContext,
        message: TMessage,
    ): JsonRpcCommand<*>

    override fun destroyConversation(session: TSession) {
        val state = conversationContextStates[session.id] ?: return

        // The destroy command is built from the context before the context is disposed below.
        executeCommand(generateDestroyConversationCommand(state.context))

        cancelReplies(session)

        // Disposing the context also disposes the listener connections registered to it in
        // onReply.
        Disposer.dispose(state.context)
    }

    override fun deleteTurn(
        session: TSession,
        message: TMessage,
    ) {
        // Sessions with no conversation state are ignored.
        val state = conversationContextStates[session.id] ?: return

        executeCommand(generateDeleteTurnCommand(state.context, message))
    }

    /**
     * Per-session bookkeeping: the context plus every listener connection and command promise
     * created for its replies.
     */
    private data class ConversationState<TSession, TConversationContext : ConversationContext<*>>(
        val session: Session,
        val context: TConversationContext,
        val progressConnections: MutableList<Disposable>,
        val promises: MutableList<CancellablePromise<*>>,
    )

    private fun flushLastProgressEvents(
        pendingLastProgressEvents: AtomicReference<List<TConversationProgressEvent>?>,
        handler: ConversationProgressHandler<TConversationProgressEvent>,
    ) {
        /**
         * getAndSet(null) hands the buffered events to one caller only, so they are delivered at
         * most once.
         */
        val events = pendingLastProgressEvents.getAndSet(null) ?: return
        events.forEach { handler.on(it) }
    }

    private fun markResultEventsHandled(
        areResultEventsHandled: AtomicBoolean,
        pendingLastProgressEvents: AtomicReference<List<TConversationProgressEvent>?>,
        handler: ConversationProgressHandler<TConversationProgressEvent>,
    ) {
        // Only the first call flips the flag and flushes; a second call does nothing.
        if (areResultEventsHandled.compareAndSet(false, true)) {
            flushLastProgressEvents(pendingLastProgressEvents, handler)
        }
    }

    private fun storeLastProgressEvents(
        pendingLastProgressEvents: AtomicReference<List<TConversationProgressEvent>?>,
        events: List<TConversationProgressEvent>,
    ) {
        // Empty batches are skipped so no empty list is buffered; non-empty batches add on, e.g.
        // existing [a] plus [b, c] gives [a, b, c].
        if (events.isEmpty()) return
        pendingLastProgressEvents.updateAndGet { existing ->
            if (existing == null) {
                events
            } else {
                existing + events
            }
        }
    }

    /**
     * Reports the outcome of sending a command, so callers can check the result instead of
     * catching exceptions.
     */
    sealed class ExecuteCommandResult {
        class Success(
            val cancellablePromise: CancellablePromise<*>,
        ) : ExecuteCommandResult()

        open class Error(
            val cause: Throwable,
        ) : ExecuteCommandResult()

        companion object {
            fun promiseRejectError() = Error(cause = PromiseRejectedException())
        }
    }
}
