/*
 * Returns the first element of the pair that the session's input history reports as its last
 * message.
 */
@file:JvmName("ChatSessionKt")

package com.github.cyvotia.chat.session

fun ChatSession.getLastMessage(): String {
    val inputHistory = this.history
    val lastMessage = inputHistory.lastMessage()

    return lastMessage.first
}
