/*
 * Distinguishes query, response and welcome chat messages.
 */
package com.github.cyvotia.chat.message

enum class ChatMessageType {
    QUERY,
    RESPONSE,
    WELCOME,
}
