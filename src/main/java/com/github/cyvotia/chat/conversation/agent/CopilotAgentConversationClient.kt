/*
 * Declares the contract chat code uses to reach the agent: each request takes one command object
 * and returns a CancellablePromise, so callers chain on or cancel the reply instead of blocking.
 * Conversation calls (create, continue, delete a turn, destroy) sit beside lookups of templates,
 * agents, models and tools. Progress messages come separately, through listeners registered with
 * registerProgressListener.
 */
package com.github.cyvotia.chat.conversation.agent

import com.github.cyvotia.chat.conversation.agent.rpc.Preconditions
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationAgent
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationCreateCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationCreateCommandResponse
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationDestroyCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationPersistenceResponse
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationPromptTemplate
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationRatingCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationRegisterToolsCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationTemplatesCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationTurnCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationTurnCommandResponse
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationUpdateToolsStatusCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.CopilotModel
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
import com.intellij.openapi.Disposable
import org.jetbrains.concurrency.CancellablePromise

/**
 * The factory function CopilotAgentConversationClient() returns a ConversationClient typed as this
 * interface, so callers depend only on these members.
 */
interface CopilotAgentConversationClient {
    /**
     * A read-only flag that callers can test before sending; the interface does not say how it is
     * kept current.
     */
    val isAgentRunning: Boolean

    fun persistencePath(): CancellablePromise<ConversationPersistenceResponse>

    /**
     * Omitting forceCheck passes false; what true changes is left to the implementation.
     */
    fun checkPreconditions(forceCheck: Boolean = false): CancellablePromise<Preconditions>

    fun createConversation(command: ConversationCreateCommand): CancellablePromise<ConversationCreateCommandResponse>

    /**
     * Takes a ConversationTurnCommand for a further turn, while createConversation starts from a
     * ConversationCreateCommand.
     */
    fun continueConversation(command: ConversationTurnCommand): CancellablePromise<ConversationTurnCommandResponse>

    /**
     * This and the other String-returning calls resolve to a plain String rather than a typed
     * response object.
     */
    fun rateConversationMessage(command: ConversationRatingCommand): CancellablePromise<String>

    fun copyCodeBlock(command: CopyCodeBlockCommand): CancellablePromise<String>

    fun insertCodeBlock(command: InsertCodeBlockCommand): CancellablePromise<String>

    fun promptTemplates(command: ConversationTemplatesCommand): CancellablePromise<Array<ConversationPromptTemplate>>

    fun deleteTurn(command: DeleteTurnCommand): CancellablePromise<String>

    fun destroyConversation(command: ConversationDestroyCommand): CancellablePromise<String>

    fun agents(): CancellablePromise<Array<ConversationAgent>>

    fun models(): CancellablePromise<Array<CopilotModel>>

    fun setModelPolicy(command: CopilotSetModelPolicyCommand): CancellablePromise<String>

    fun generateGitCommit(command: GitCommitGenerateCommand): CancellablePromise<GitCommitGenerateCommandResponse>

    /**
     * Both tool calls resolve to an array of LanguageModelTool, so callers read the tool list back
     * from each reply.
     */
    fun registerTools(command: ConversationRegisterToolsCommand): CancellablePromise<Array<LanguageModelTool>>

    fun updateToolsStatus(command: ConversationUpdateToolsStatusCommand): CancellablePromise<Array<LanguageModelTool>>

    fun getMcpPrompt(command: McpGetPromptCommand): CancellablePromise<Array<McpPromptMessage>>

    /**
     * Resolves to plain String values rather than McpPromptMessage objects.
     */
    fun completeMcpPrompt(command: McpCompletePromptCommand): CancellablePromise<Array<String>>

    /**
     * The reified extension in CopilotAgentConversationClientKt calls this with T::class.java as
     * messageClass. messageClass picks which messages reach listener as T, and listener also
     * receives a Disposable. The returned Disposable stands for this registration.
     */
    fun <T> registerProgressListener(listener: (T, Disposable) -> Boolean, messageClass: Class<T>): Disposable
}
