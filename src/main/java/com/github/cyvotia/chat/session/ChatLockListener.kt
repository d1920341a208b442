package com.github.cyvotia.chat.session

/**
 * Chat lock listener capable of listening to changes of the chat session lock state.
 */
fun interface ChatLockListener {

    /**
     * Invoked whenever the chat session lock state changed.
     *
     * @param session the chat session being locked / unlocked.
     */
    fun onLock(session: ChatSession)

}
