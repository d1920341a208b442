/*
 * Holds a chat mode switch that can be discarded once. Discarding marks the event, tells every
 * registered listener the old mode, then runs the subclass hook.
 */
package com.github.cyvotia.chat.input

@Deprecated(
    message = "Use com.github.cyvotia.agent.chatMode.DefaultChatModeChangeEvent instead",
    replaceWith = ReplaceWith("com.github.cyvotia.agent.chatMode.DefaultChatModeChangeEvent"),
)
open class DefaultChatModeChangeEvent(override val newMode: ChatMode, private val oldMode: ChatMode) :
    ChatModeChangeEvent {
    private val listeners = mutableListOf<(ChatMode) -> Unit>()
    final override var discarded: Boolean = false
        private set

    override fun discard() {
        // Repeat calls return here, so listeners and doDiscard run at most once.
        if (discarded) return
        discarded = true
        listeners.forEach { it(oldMode) }
        doDiscard()
    }

    protected open fun doDiscard() { }


    override fun onDiscarded(listener: (ChatMode) -> Unit) {
        if (discarded) listener(oldMode) else listeners.add(listener)
    }
}
