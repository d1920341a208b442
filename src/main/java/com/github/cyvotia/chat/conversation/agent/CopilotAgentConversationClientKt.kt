/*
 * Adds a reified shortcut for progress-listener registration and a factory that returns a new
 * ConversationClient behind the interface.
 */
@file:JvmName("CopilotAgentConversationClientKt")

package com.github.cyvotia.chat.conversation.agent

import com.intellij.openapi.Disposable

internal inline fun <reified T : Any> CopilotAgentConversationClient.registerProgressListener(
    noinline listener: (T, Disposable) -> Boolean,
): Disposable = registerProgressListener(listener, T::class.java)

internal fun CopilotAgentConversationClient(): CopilotAgentConversationClient {
    return ConversationClient()
}
