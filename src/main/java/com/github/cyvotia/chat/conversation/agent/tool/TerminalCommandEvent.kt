/*
 * An immutable record of one terminal command, including whether the user confirmed it.
 */
package com.github.cyvotia.chat.conversation.agent.tool

data class TerminalCommandEvent(
    val command: String,
    val explanation: String,
    val isBackground: Boolean,
    val confirmed: Boolean
)
