/*
 * Implements the agent conversation client by handing each command to the application-level agent
 * process service and returning that service's cancellable promise unchanged.
 * registerProgressListener subscribes to agent notifications under a new Disposable. It parses
 * only notifications named $/progress into the requested class, then passes each parsed message
 * and that Disposable to the listener, and the listener's Boolean becomes the callback's result.
 */
package com.github.cyvotia.agent.edit.conversation.agent

import com.github.cyvotia.agent.edit.conversation.agent.rpc.command.EditConversationCreateCommand
import com.github.cyvotia.agent.edit.conversation.agent.rpc.command.EditConversationDestroyCommand
import com.github.cyvotia.agent.edit.conversation.agent.rpc.command.EditConversationTurnCommand
import com.github.cyvotia.agent.edit.conversation.agent.rpc.message.CopilotEditsConversationResultItem
import com.github.cyvotia.chat.conversation.agent.rpc.command.CopilotModel
import com.github.cyvotia.chat.conversation.agent.rpc.command.CopilotModelsCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.CopilotSetModelPolicyCommand
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.lang.agent.rpc.JsonRPC
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.google.gson.JsonSyntaxException
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.Disposer
import org.jetbrains.concurrency.CancellablePromise

internal class ConversationClient : CopilotAgentConversationClient {

    private val log: Logger = GitHubLogger(ConversationClient::class.java)

    /**
     * Because this is a getter, each use calls getService again; if no service is found, it throws
     * a RuntimeException naming the class and its classloader instead of returning null.
     */
    private val agentService: CopilotAgentProcessService
        get() = ApplicationManager.getApplication().getService(CopilotAgentProcessService::class.java)
            ?: throw RuntimeException(
                "Cannot find service ${CopilotAgentProcessService::class.java.name} (classloader: " +
                    "${CopilotAgentProcessService::class.java.classLoader}"
            )

    override fun isAgentRunning(): Boolean {
        return agentService.isRunning
    }

    override fun createConversation(command: EditConversationCreateCommand): CancellablePromise<List<CopilotEditsConversationResultItem>> {
        return agentService.executeCommand(command)
    }

    override fun continueConversation(command: EditConversationTurnCommand): CancellablePromise<List<CopilotEditsConversationResultItem>> {
        return agentService.executeCommand(command)
    }

    override fun destroyConversation(command: EditConversationDestroyCommand): CancellablePromise<String> {
        return agentService.executeCommand(command)
    }

    override fun models(): CancellablePromise<Array<CopilotModel>> {
        return agentService.executeCommand(CopilotModelsCommand())
    }

    override fun setModelPolicy(command: CopilotSetModelPolicyCommand): CancellablePromise<String> {
        return agentService.executeCommand(command)
    }

    override fun <T> registerProgressListener(
        listener: (T, Disposable) -> Boolean,
        messageClass: Class<T>,
    ): Disposable {
        // The same Disposable is the subscription's parent, is passed to every listener call and
        // is returned, so the listener and the caller share one handle.
        val disposable = Disposer.newDisposable()
        agentService.addNotificationListener(disposable) { name, message ->
            try {
                // The name match ignores surrounding whitespace and case, so " $/PROGRESS "
                // matches; any other name gives false without parsing, because && short-circuits.
                name.trim().equals("\$/progress", true).let {
                    it && listener(JsonRPC.parseResponse(message, messageClass), disposable)
                }
            } catch (error: JsonSyntaxException) {
                // Only JsonSyntaxException is caught: a malformed progress message is logged at
                // trace level and the callback returns false, while other exceptions propagate out
                // of the callback.
                val jsonSyntaxExceptionMessage = error.message
                val messageText = message.toString()

                // Only the first 100 characters of the message are logged, which keeps the line
                // short for large payloads.
                log.trace(
                    "Error parsing JSON RPC notification with: $jsonSyntaxExceptionMessage, " +
                        "message prefix is ${messageText.take(100)}"
                )
                false
            }
        }

        return disposable
    }
}
