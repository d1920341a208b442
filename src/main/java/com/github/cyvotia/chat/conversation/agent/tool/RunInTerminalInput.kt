/*
 * Carries the command, its explanation and whether it runs in the background.
 */
package com.github.cyvotia.chat.conversation.agent.tool

data class RunInTerminalInput(
    val command: String,
    val explanation: String,
    val isBackground: Boolean,
)
