/*
 * Deprecated contract for a pending switch to newMode that can be discarded, with onDiscarded
 * registering callbacks that take a ChatMode.
 */
package com.github.cyvotia.chat.input

@Deprecated(
    message = "Use com.github.cyvotia.agent.chatMode.ChatModeChangeEvent instead",
    replaceWith = ReplaceWith("com.github.cyvotia.agent.chatMode.ChatModeChangeEvent")
)
interface ChatModeChangeEvent {
    val newMode: ChatMode
    fun discard()
    fun onDiscarded(listener: (ChatMode) -> Unit)
    val discarded: Boolean
}
