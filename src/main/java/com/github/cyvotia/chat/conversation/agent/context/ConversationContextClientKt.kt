/*
 * Interface-named factory returning the internal ContextClient implementation to outside callers.
 */
@file:JvmName("ConversationContextClientKt")

package com.github.cyvotia.chat.conversation.agent.context

fun ConversationContextClient(): ConversationContextClient {
    return ContextClient()
}
