/*
 * Typed extension functions on CopilotAgentProcessService that send commands to the agent process
 * and return the result as a cancellable promise. Most of them pass a command object to
 * executeCommand, and each declared return type fixes the result type the caller gets back. The
 * functions with no arguments build their own command instances. registerProgressListener is
 * different: it subscribes to notifications instead of sending a command. It ties that
 * subscription to a new Disposable, keeps only "$/progress" messages and parses each one into the
 * caller's class before calling the listener.
 */
package com.github.cyvotia.lang.agent

import com.github.cyvotia.agent.edit.conversation.agent.rpc.command.EditConversationCreateCommand
import com.github.cyvotia.agent.edit.conversation.agent.rpc.command.EditConversationDestroyCommand
import com.github.cyvotia.agent.edit.conversation.agent.rpc.command.EditConversationTurnCommand
import com.github.cyvotia.agent.edit.conversation.agent.rpc.message.CopilotEditsConversationResultItem
import com.github.cyvotia.chat.conversation.agent.rpc.Preconditions
import com.github.cyvotia.chat.conversation.agent.rpc.command.ChatMode
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationAgent
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationAgentsCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationCreateCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationCreateCommandResponse
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationDestroyCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationModesCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationPersistenceCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationPersistenceResponse
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationPreconditionsCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationPromptTemplate
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationRatingCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationTemplatesCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationTurnCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationTurnCommandResponse
import com.github.cyvotia.chat.conversation.agent.rpc.command.CopilotModel
import com.github.cyvotia.chat.conversation.agent.rpc.command.CopilotModelsCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.CopilotSetModelPolicyCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.CopyCodeBlockCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.DeleteTurnCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.GitCommitGenerateCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.GitCommitGenerateCommandResponse
import com.github.cyvotia.chat.conversation.agent.rpc.command.InsertCodeBlockCommand
import com.github.cyvotia.lang.agent.rpc.JsonRPC
import com.github.cyvotia.mcp.McpServerWithTools
import com.github.cyvotia.mcp.agent.rpc.command.MCPServerActionCommand
import com.github.cyvotia.mcp.agent.rpc.command.MCPUpdateToolsStatusCommand
import com.google.gson.JsonSyntaxException
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Disposer
import org.jetbrains.concurrency.CancellablePromise

// Typed facade functions for CopilotAgentProcessService.

fun CopilotAgentProcessService.checkPreconditions(forceCheck: Boolean): CancellablePromise<Preconditions> =
    executeCommand(ConversationPreconditionsCommand(forceCheck))

fun CopilotAgentProcessService.persistencePath(): CancellablePromise<ConversationPersistenceResponse> =
    executeCommand(ConversationPersistenceCommand())

/**
 * The chat and edit variants of create, continue and destroy share a name, so the compiler picks
 * the overload from the command's type. The edit variants return a list of result items, and the
 * destroy variants return plain strings.
 */
fun CopilotAgentProcessService.createConversation(command: ConversationCreateCommand): CancellablePromise<ConversationCreateCommandResponse> =
    executeCommand(command)

fun CopilotAgentProcessService.createConversation(command: EditConversationCreateCommand): CancellablePromise<List<CopilotEditsConversationResultItem>> =
    executeCommand(command)

fun CopilotAgentProcessService.continueConversation(command: ConversationTurnCommand): CancellablePromise<ConversationTurnCommandResponse> =
    executeCommand(command)

fun CopilotAgentProcessService.continueConversation(command: EditConversationTurnCommand): CancellablePromise<List<CopilotEditsConversationResultItem>> =
    executeCommand(command)

fun CopilotAgentProcessService.destroyConversation(command: ConversationDestroyCommand): CancellablePromise<String> =
    executeCommand(command)

fun CopilotAgentProcessService.destroyConversation(command: EditConversationDestroyCommand): CancellablePromise<String> =
    executeCommand(command)

fun CopilotAgentProcessService.rateConversationMessage(command: ConversationRatingCommand): CancellablePromise<String> =
    executeCommand(command)

fun CopilotAgentProcessService.copyCodeBlock(command: CopyCodeBlockCommand): CancellablePromise<String> =
    executeCommand(command)

fun CopilotAgentProcessService.promptTemplates(command: ConversationTemplatesCommand): CancellablePromise<Array<ConversationPromptTemplate>> =
    executeCommand(command)

fun CopilotAgentProcessService.insertCodeBlock(command: InsertCodeBlockCommand): CancellablePromise<String> =
    executeCommand(command)

/**
 * Each call sends a new CopilotModelsCommand, so callers that need the model list several times
 * must cache it themselves.
 */
fun CopilotAgentProcessService.models(): CancellablePromise<Array<CopilotModel>> =
    executeCommand(CopilotModelsCommand())

fun CopilotAgentProcessService.setModelPolicy(command: CopilotSetModelPolicyCommand): CancellablePromise<String> =
    executeCommand(command)

fun CopilotAgentProcessService.agents(): CancellablePromise<Array<ConversationAgent>> =
    executeCommand(ConversationAgentsCommand())

fun CopilotAgentProcessService.generateGitCommit(command: GitCommitGenerateCommand): CancellablePromise<GitCommitGenerateCommandResponse> =
    executeCommand(command)

fun CopilotAgentProcessService.deleteTurn(command: DeleteTurnCommand): CancellablePromise<String> =
    executeCommand(command)

fun CopilotAgentProcessService.updateToolsStatus(command: MCPUpdateToolsStatusCommand): CancellablePromise<List<McpServerWithTools>> =
    executeCommand(command)

/**
 * The Unit result type means callers only learn that the action finished or failed, with no
 * payload.
 */
fun CopilotAgentProcessService.serverAction(command: MCPServerActionCommand): CancellablePromise<Unit> =
    executeCommand(command)

fun CopilotAgentProcessService.listChatModes(command: ConversationModesCommand): CancellablePromise<List<ChatMode>> =
    executeCommand(command)

/**
 * This only forwards to isRunning and checks nothing extra.
 */
fun CopilotAgentProcessService.isAgentRunning(): Boolean = isRunning()

/**
 * The reified T lets callers write registerProgressListener<Foo> { ... } and have Foo's class
 * passed along. The lambda is noinline because it is handed on as a value to the non-inline
 * overload below.
 */
inline fun <reified T> CopilotAgentProcessService.registerProgressListener(
    noinline listener: (T, Disposable) -> Boolean
): Disposable = registerProgressListener(T::class.java, listener)

fun <T> CopilotAgentProcessService.registerProgressListener(
    messageClass: Class<T>,
    listener: (T, Disposable) -> Boolean
): Disposable {
    // One disposable scopes the subscription, is passed to each listener call and is returned. The
    // caller or the listener itself can dispose it to stop receiving progress events.
    val disposable = Disposer.newDisposable()
    // Whatever this block returns (the listener's Boolean, or false) is handed back to
    // addNotificationListener for every notification.
    addNotificationListener(disposable) { method, message ->
        try {
            // The dollar sign is escaped so Kotlin does not treat it as a template. Trimming and
            // ignoring case mean that " $/Progress " also matches.
            if (method.trim().equals("\$/progress", true)) {
                // A progress message with valid JSON is parsed into messageClass. If parsing
                // throws a JsonSyntaxException, control jumps to the catch below.
                val event = JsonRPC.parseResponse(message, messageClass)
                listener(event, disposable)
            } else {
                // Notifications for other methods are ignored and report false.
                false
            }
        } catch (e: JsonSyntaxException) {
            // Only the first 100 characters of the message go into the trace log, which keeps log
            // lines short when a large payload fails to parse.
            Logger.getInstance(Disposable::class.java)
                .trace("Error parsing JSON RPC notification with: ${e.message}, message prefix is ${message.toString().take(100)}")
            // A malformed message reports false and the subscription stays active, so later
            // progress events are still delivered.
            false
        }
    }
    // The caller owns this disposable. Until it is disposed, the listener keeps being called for
    // every progress notification.
    return disposable
}
