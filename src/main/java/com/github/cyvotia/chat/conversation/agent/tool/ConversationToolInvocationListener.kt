/*
 * Contract that exposes a ToolRegistry together with a start method that takes no arguments.
 */
package com.github.cyvotia.chat.conversation.agent.tool

interface ConversationToolInvocationListener {
    val toolRegistry: ToolRegistry
    fun start()
}
