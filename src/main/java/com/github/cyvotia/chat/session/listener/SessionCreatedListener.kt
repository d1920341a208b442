/*
 * Callback contract for created-session notifications, implemented by the companion publisher.
 */
package com.github.cyvotia.chat.session.listener

import com.github.cyvotia.chat.session.ChatSessionController

interface SessionCreatedListener {
    fun onSessionCreated(chatSessionController: ChatSessionController)
}
