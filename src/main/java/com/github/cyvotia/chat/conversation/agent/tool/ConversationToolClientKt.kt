/*
 * Factory function named like the interface, which returns a new ToolClient on every call.
 */
@file:JvmName("ConversationToolClientKt")

package com.github.cyvotia.chat.conversation.agent.tool

fun ConversationToolClient(): ConversationToolClient {
    return ToolClient()
}
