package com.github.cyvotia.chat.conversation.agent.rpc

/**
 * A standard JSON-RPC error object.
 */
data class RpcError(
    val code: Int,
    val message: String,
)
