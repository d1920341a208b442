package com.github.cyvotia.chat.conversation.agent.rpc

/**
 * A precondition that is not yet supported.
 */
data class UnknownPrecondition(
    override val type: String,
) : Precondition {
    /**
     * Always reported as "unknown".
     */
    override val status: String = "unknown"
}
