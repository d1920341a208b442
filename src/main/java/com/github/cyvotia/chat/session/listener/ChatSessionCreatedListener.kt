/*
 * Application-level notification that a chat session has been created, carrying its controller.
 * The companion publishes synchronously, so every subscriber has run before onSessionCreated
 * returns.
 */
package com.github.cyvotia.chat.session.listener

import com.github.cyvotia.chat.session.ChatSessionController
import com.github.cyvotia.platform.utils.events.AppLevelTopicRegistrar
import com.intellij.openapi.application.ApplicationManager

interface ChatSessionCreatedListener {
    fun onSessionCreated(chatSessionController: ChatSessionController)

    companion object : AppLevelTopicRegistrar<ChatSessionCreatedListener>(
        "copilot.chat.session.created",
        ChatSessionCreatedListener::class.java
    ), SessionCreatedListener {
        // No project parameter is passed here; the controller is the only payload.
        override fun onSessionCreated(chatSessionController: ChatSessionController) =
            ApplicationManager.getApplication().messageBus
                .syncPublisher(topic).onSessionCreated(chatSessionController)
    }
}
