package com.github.cyvotia.agent.chatMode

import com.github.cyvotia.chat.conversation.agent.rpc.command.ChatMode

/**
 * Any receiver may veto the change with discard; callbacks registered through onDiscarded then
 * receive the old mode.
 */
interface ChatModeChangeEvent {
    /** The mode being switched to */
    val newMode: ChatMode

    /** The mode that was active before the change */
    val oldMode: ChatMode

    /** Whether this mode change has been discarded */
    val discarded: Boolean

    /**
     * Requests to discard the mode change.
     */
    fun discard()

    /**
     * Sets the [listener] to be invoked with the old mode if the mode change is discarded.
     * If the change is already discarded, the [listener] is invoked immediately.
     */
    fun onDiscarded(listener: (ChatMode) -> Unit)
}
