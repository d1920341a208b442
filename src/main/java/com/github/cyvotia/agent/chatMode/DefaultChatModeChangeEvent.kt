/*
 * Change event that tracks a discarded flag and queued listeners. The first discard() notifies the
 * listeners with the old mode, then runs the doDiscard hook.
 */
package com.github.cyvotia.agent.chatMode

import com.github.cyvotia.chat.conversation.agent.rpc.command.ChatMode

open class DefaultChatModeChangeEvent(override val newMode: ChatMode, override val oldMode: ChatMode) :
    ChatModeChangeEvent {
    private val discardedListeners = mutableListOf<(ChatMode) -> Unit>()

    final override var discarded: Boolean = false
        private set

    override fun discard() {
        if (discarded) {
            return
        }
        discarded = true
        discardedListeners.forEach { it(oldMode) }
        doDiscard()
    }

    protected open fun doDiscard() {}

    /**
     * A listener added after discard runs at once, so each listener runs exactly once.
     */
    override fun onDiscarded(listener: (ChatMode) -> Unit) {
        if (discarded) {
            listener(oldMode)
        } else {
            discardedListeners += listener
        }
    }
}
