/*
 * Groups the id, command, optional shell widget and integer start of a background terminal run.
 */
package com.github.cyvotia.chat.conversation.agent.tool

import org.jetbrains.plugins.terminal.ShellTerminalWidget

class BackgroundTerminalExecution(
    val terminalId: String,
    val command: String,
    val widget: ShellTerminalWidget?,
    val start: Int
)
