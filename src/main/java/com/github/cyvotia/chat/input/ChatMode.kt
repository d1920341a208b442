/*
 * Deprecated set of chat modes; each mode's string is both what toString returns and what
 * fromString matches against.
 */
package com.github.cyvotia.chat.input

@Deprecated(
    message = "Use com.github.cyvotia.chat.conversation.agent.rpc.command.ChatMode instead",
    replaceWith = ReplaceWith("com.github.cyvotia.chat.conversation.agent.rpc.command.ChatMode")
)
enum class ChatMode(
    val mode: String
) {
    Ask("Ask"), Edit("Edit"), Agent("Agent");

    override fun toString(): String {
        return mode
    }

    companion object {
        /**
         * Matching ignores case, so "agent" yields Agent; unrecognised text yields null.
         */
        fun fromString(mode: String): ChatMode? {
            return entries.find { it.mode.equals(mode, ignoreCase = true) }
        }
    }
}
