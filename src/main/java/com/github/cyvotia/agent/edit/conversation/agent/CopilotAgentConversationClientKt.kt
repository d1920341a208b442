/*
 * The reified overload fills in T's class so callers can omit that argument, and the function
 * named like the interface builds a new ConversationClient.
 */
@file:JvmName("CopilotAgentConversationClientKt")

package com.github.cyvotia.agent.edit.conversation.agent

import com.intellij.openapi.Disposable

inline fun <reified T> CopilotAgentConversationClient.registerProgressListener(noinline listener: (T, Disposable) -> Boolean): Disposable =
    this.registerProgressListener(listener, T::class.java)

@Suppress("FunctionName")
fun CopilotAgentConversationClient(): CopilotAgentConversationClient =
    ConversationClient()
