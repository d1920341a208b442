package com.github.cyvotia.chat.conversation.agent.rpc.command

/**
 * Source of the insert command.
 */
enum class InsertSource(val rpcValue: String) {
    /**
     * rpcValue holds the lowercase string form, which differs from the constant name.
     */
    KEYBOARD("keyboard"),
    TOOLBAR("toolbar"),
    DIFF("diff")
}
