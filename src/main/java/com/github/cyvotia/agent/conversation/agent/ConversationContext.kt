package com.github.cyvotia.agent.conversation.agent

import com.intellij.openapi.Disposable

/**
 * Represents the context for a conversation within the Copilot agent.
 * Tracks which rpc progress belongs to the conversation.
 */
interface ConversationContext<TRpcProgress> : Disposable.Default {
    /**
     * Checks if the given RPC progress is acceptable for the current context.
     *
     * @param rpcProgress the RPC progress to check
     * @return true if the progress is acceptable, false otherwise
     */
    fun isRpcProgressAcceptable(rpcProgress: TRpcProgress): Boolean

    /**
     * Checks if the given RPC progress is the last one.
     *
     * @param rpcProgress the RPC progress to check
     * @return true if this is the last progress, false otherwise
     */
    fun isLastProgress(rpcProgress: TRpcProgress): Boolean

    /**
     * Checks if the conversation is initialized.
     *
     * @return true if the conversation is initialized, false otherwise
     */
    fun isConversationInitialized(): Boolean

    /**
     * Refreshes the context for a new turn in the conversation.
     */
    fun refreshForNewTurn()
}
