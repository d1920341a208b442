package com.github.cyvotia.agent.edit.conversation.agent

import com.github.cyvotia.agent.edit.conversation.agent.rpc.command.EditConversationCreateCommand
import com.github.cyvotia.agent.edit.conversation.agent.rpc.command.EditConversationDestroyCommand
import com.github.cyvotia.agent.edit.conversation.agent.rpc.command.EditConversationTurnCommand
import com.github.cyvotia.agent.edit.conversation.agent.rpc.message.CopilotEditsConversationResultItem
import com.github.cyvotia.chat.conversation.agent.rpc.command.CopilotModel
import com.github.cyvotia.chat.conversation.agent.rpc.command.CopilotSetModelPolicyCommand
import com.intellij.openapi.Disposable
import org.jetbrains.concurrency.CancellablePromise

/**
 * Boundary to the agent process for edit conversations and model settings. Each request returns a
 * CancellablePromise instead of blocking.
 */
interface CopilotAgentConversationClient {

    /**
     * @return true if the Copilot Agent is currently running, otherwise false.
     */
    fun isAgentRunning(): Boolean

    /**
     * Create a conversation with the Copilot Edit Agent.
     */
    fun createConversation(command: EditConversationCreateCommand): CancellablePromise<List<CopilotEditsConversationResultItem>>

    /**
     * Continue a conversation with the Copilot Edit Agent.
     */
    fun continueConversation(command: EditConversationTurnCommand): CancellablePromise<List<CopilotEditsConversationResultItem>>

    /**
     * Destroy an existing conversation with the Copilot Edit Agent.
     */
    fun destroyConversation(command: EditConversationDestroyCommand): CancellablePromise<String>

    /**
     * Get the list of available Language Models and return them.
     */
    fun models(): CancellablePromise<Array<CopilotModel>>

    /**
     * Sets the model policy
     */
    fun setModelPolicy(command: CopilotSetModelPolicyCommand): CancellablePromise<String>

    /**
     * Parses matching notifications as messageClass and passes them to the listener along with the
     * registration's Disposable. The listener returns whether it handled the message. The returned
     * Disposable is the one the registration is tied to.
     */
    fun <T> registerProgressListener(listener: (T, Disposable) -> Boolean, messageClass: Class<T>): Disposable
}
