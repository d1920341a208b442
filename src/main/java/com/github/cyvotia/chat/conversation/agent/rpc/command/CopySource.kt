package com.github.cyvotia.chat.conversation.agent.rpc.command

/**
 * Copy source types for code block operations.
 */
enum class CopySource(val rpcValue: String) {
    /**
     * rpcValue, not the constant name, is the lowercase string meant for the wire.
     */
    KEYBOARD("keyboard"),
    TOOLBAR("toolbar"),
    DIFF("diff")
}
