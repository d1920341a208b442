package com.github.cyvotia.chat.message

/**
 * Called with the user message component to remove, together with its answer.
 */
fun interface DeleteMessage {
    fun delete(messageComponent: MessageComponent)
}
