/*
 * Lists where a chat session originates, each with its RPC string value.
 */
package com.github.cyvotia.chat.session

enum class ChatSessionSource(val rpcValue: String) {
    PANEL(rpcValue = "panel"),
    INLINE(rpcValue = "inline"),
}
