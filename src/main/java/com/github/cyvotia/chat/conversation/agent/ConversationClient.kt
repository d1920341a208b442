/*
 * Sends conversation commands to the Copilot agent process and forwards its progress
 * notifications. Each command method hands its command to executeCommand and returns the pending
 * response as a CancellablePromise typed by that method's return type. No method waits for the
 * agent or changes the result. The class's only state is its logger. The agent service is looked
 * up again on every access, so any call throws a RuntimeException as soon as the service is not
 * registered. Progress is pushed to callers through listeners filtered to "$/progress"
 * notifications. Each listener is scoped to a disposable that the caller receives.
 */
package com.github.cyvotia.chat.conversation.agent

import com.github.cyvotia.chat.conversation.agent.rpc.Preconditions
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationAgent
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationAgentsCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationCreateCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationCreateCommandResponse
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationDestroyCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationPersistenceCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationPersistenceResponse
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationPreconditionsCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationPromptTemplate
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationRatingCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationRegisterToolsCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationTemplatesCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationTurnCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationTurnCommandResponse
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationUpdateToolsStatusCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.CopilotModel
import com.github.cyvotia.chat.conversation.agent.rpc.command.CopilotModelsCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.CopilotSetModelPolicyCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.CopyCodeBlockCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.DeleteTurnCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.GitCommitGenerateCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.GitCommitGenerateCommandResponse
import com.github.cyvotia.chat.conversation.agent.rpc.command.InsertCodeBlockCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.LanguageModelTool
import com.github.cyvotia.chat.conversation.agent.rpc.command.McpCompletePromptCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.McpGetPromptCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.McpPromptMessage
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.lang.agent.rpc.JsonRPC
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.google.gson.JsonSyntaxException
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.Disposer
import org.jetbrains.concurrency.CancellablePromise

/**
 * The conversation client uses the Copilot agent process service to execute conversation commands.
 * It is the default implementation of the [CopilotAgentConversationClient] interface.
 */
internal class ConversationClient: CopilotAgentConversationClient {
    /**
     * The logger.
     */
    private val log: Logger = GitHubLogger(ConversationClient::class.java)

    /**
     * Get the Copilot agent process service or throw an exception if it is not found.
     */
    private val agentService: CopilotAgentProcessService
        get() = ApplicationManager.getApplication().getService(CopilotAgentProcessService::class.java)
            ?: throw RuntimeException(
                "Cannot find service ${CopilotAgentProcessService::class.java.name} (classloader: ${CopilotAgentProcessService::class.java.classLoader}"
            )

    /**
     * Check if the Copilot agent process is running.
     */
    override val isAgentRunning: Boolean
        get() = agentService.isRunning

    /**
     * Load the persistence path of the conversation.
     */
    override fun persistencePath(): CancellablePromise<ConversationPersistenceResponse> =
        agentService.executeCommand(ConversationPersistenceCommand())

    /**
     * Load the preconditions of the conversation.
     */
    override fun checkPreconditions(forceCheck: Boolean): CancellablePromise<Preconditions> =
        agentService.executeCommand(ConversationPreconditionsCommand(forceCheck))

    /**
     * Create a new conversation.
     */
    override fun createConversation(
        command: ConversationCreateCommand
    ): CancellablePromise<ConversationCreateCommandResponse> =
        agentService.executeCommand(command)

    /**
     * Continue a conversation.
     */
    override fun continueConversation(
        command: ConversationTurnCommand
    ): CancellablePromise<ConversationTurnCommandResponse> =
        agentService.executeCommand(command)

    /**
     * Rate a conversation message.
     */
    override fun rateConversationMessage(command: ConversationRatingCommand): CancellablePromise<String> =
        agentService.executeCommand(command)

    /**
     * Copy a code block in chat to the clipboard.
     */
    override fun copyCodeBlock(command: CopyCodeBlockCommand): CancellablePromise<String> =
        agentService.executeCommand(command)

    /**
     * Insert a code block in chat at the current cursor position in the editor.
     */
    override fun insertCodeBlock(command: InsertCodeBlockCommand): CancellablePromise<String> =
        agentService.executeCommand(command)

    /**
     * Load the prompt templates for the conversation.
     */
    override fun promptTemplates(command: ConversationTemplatesCommand): CancellablePromise<Array<ConversationPromptTemplate>> =
        agentService.executeCommand(command)

    /**
     * Delete a turn from the chat session.
     */
    override fun deleteTurn(command: DeleteTurnCommand): CancellablePromise<String> =
        agentService.executeCommand(command)

    /**
     * Destroy the conversation.
     */
    override fun destroyConversation(command: ConversationDestroyCommand): CancellablePromise<String> =
        agentService.executeCommand(command)

    /**
     * Load agents for the conversation.
     */
    override fun agents(): CancellablePromise<Array<ConversationAgent>> =
        agentService.executeCommand(ConversationAgentsCommand())

    /**
     * Load CoPilot models for the conversation.
     */
    override fun models(): CancellablePromise<Array<CopilotModel>> =
        agentService.executeCommand(CopilotModelsCommand())

    /**
     * Set the model policy for the conversation.
     */
    override fun setModelPolicy(command: CopilotSetModelPolicyCommand): CancellablePromise<String> =
        agentService.executeCommand(command)

    /**
     * Like the commands above, this forwards to the agent and returns the pending
     * GitCommitGenerateCommandResponse without changing it.
     */
    override fun generateGitCommit(command: GitCommitGenerateCommand): CancellablePromise<GitCommitGenerateCommandResponse> =
        agentService.executeCommand(command)

    /**
     * Registers tools with the agent and returns the LanguageModelTool array it reports back.
     */
    override fun registerTools(command: ConversationRegisterToolsCommand): CancellablePromise<Array<LanguageModelTool>> =
        agentService.executeCommand(command)

    /**
     * Shares registerTools' result type, so callers get the agent's LanguageModelTool array after
     * a status change too.
     */
    override fun updateToolsStatus(command: ConversationUpdateToolsStatusCommand): CancellablePromise<Array<LanguageModelTool>> =
        agentService.executeCommand(command)

    /**
     * Returns the agent's McpPromptMessage array for the requested prompt, passed through
     * unchanged.
     */
    override fun getMcpPrompt(command: McpGetPromptCommand): CancellablePromise<Array<McpPromptMessage>> =
        agentService.executeCommand(command)

    /**
     * Forwards a completion request and returns the agent's candidate strings as an array.
     */
    override fun completeMcpPrompt(command: McpCompletePromptCommand): CancellablePromise<Array<String>> =
        agentService.executeCommand(command)

    /**
     * Subscribes a typed listener to agent progress notifications and returns the Disposable that
     * scopes it. The caller owns that disposable and should keep it for as long as updates are
     * wanted.
     */
    override fun <T> registerProgressListener(
        listener: (T, Disposable) -> Boolean,
        messageClass: Class<T>
    ): Disposable {
        // A fresh disposable is created per call. This keeps listeners registered by separate
        // calls independent of each other.
        val disposable = Disposer.newDisposable()
        // The same disposable is given both to the agent service and to every listener invocation.
        // This lets a listener dispose its own subscription from inside the callback.
        agentService.addNotificationListener(disposable) { name, message ->
            try {
                // The name is trimmed and compared without case. For example, " $/PROGRESS "
                // matches, but "$/progressReport" does not. Any non-matching notification returns
                // false without parsing. The backslash keeps Kotlin from treating $ as a template.
                when (name.trim().equals("\$/progress", ignoreCase = true)) {
                    // The raw message is converted to messageClass by JsonRPC.parseResponse. The
                    // listener's Boolean is then returned as this callback's result. A
                    // JsonSyntaxException from parsing falls to the catch below, but any other
                    // exception is not caught here.
                    true -> listener(JsonRPC.parseResponse(message, messageClass), disposable)
                    else -> { false }
                }
            } catch (error: JsonSyntaxException) {
                // Only the first 100 characters of the message are logged. For example, a
                // 250-character payload shows its first 100. The trace level keeps bad
                // notifications out of normal logs.
                log.trace(
                    "Error parsing JSON RPC notification with: ${error.message}, message prefix is ${message.toString().take(100)}"
                )
                // A malformed notification is reported as false, the same result as a notification
                // that does not match.
                false
            }
        }
        // The caller receives the same disposable that the notification listener was registered
        // with.
        return disposable
    }
}
