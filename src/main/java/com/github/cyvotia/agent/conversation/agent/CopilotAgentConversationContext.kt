/*
 * Matches agent progress to the current turn of a CopilotAgentSession by comparing its token with
 * workDoneToken. Each new turn gets a new token, so progress still carrying the previous token is
 * rejected. The conversation counts as initialized whenever the session says it is.
 */
package com.github.cyvotia.agent.conversation.agent

import com.github.cyvotia.agent.session.CopilotAgentSession
import com.github.cyvotia.chat.conversation.agent.rpc.message.ConversationProgress
import com.github.cyvotia.chat.conversation.agent.rpc.workDoneToken

/**
 * Represents a specific conversation context for a CopilotAgentSession.
 * Contains specific implementations for RPC progress handling.
 */
class CopilotAgentConversationContext(
    val session: CopilotAgentSession,
) : ConversationContext<ConversationProgress> {
    var workDoneToken: String = workDoneToken()

    override fun isRpcProgressAcceptable(rpcProgress: ConversationProgress): Boolean =
        rpcProgress.token == workDoneToken

    override fun isLastProgress(rpcProgress: ConversationProgress): Boolean = rpcProgress.isEnd()

    override fun isConversationInitialized(): Boolean = session.isInitialized

    override fun refreshForNewTurn() {
        workDoneToken = workDoneToken()
    }
}
