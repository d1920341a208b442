package com.github.cyvotia.chat.session

/**
 * Implemented by listeners told when a chat session becomes unlocked.
 */
interface ChatUnlockListener {
    fun onUnlock(session: ChatSession)
}
