/*
 * An abstraction for sending a TerminalCommandEvent to its listeners.
 */
package com.github.cyvotia.chat.conversation.agent.tool

interface TerminalCommandPublisher {
    fun publishTerminalCommandEvent(event: TerminalCommandEvent)
}
