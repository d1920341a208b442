/*
 * Immutable chat result holding its outcome type, value text and request id.
 */
package com.github.cyvotia.chat.message

data class ChatResult(
    val type: ChatResultType,
    val value: String,
    val requestId: String,
)
