@file:JvmName("ChatPreconditionsKt")

package com.github.cyvotia.chat.precondition

/**
 * Whether the chat is enabled.
 */
fun ChatPreconditions.isChatEnabled(): Boolean = chatEnabled.status.isOk()
