/*
 * Application-level topic for requests to load an existing chat session. The companion forwards
 * the project, which may be null, and the session synchronously to every subscriber through the
 * application message bus.
 */
package com.github.cyvotia.chat.session.listener

import com.github.cyvotia.chat.session.ChatSession
import com.github.cyvotia.platform.utils.events.AppLevelTopicRegistrar
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project

interface ChatSessionLoadRequestListener {
    fun onSessionLoadRequest(project: Project?, chatSession: ChatSession)

    companion object : AppLevelTopicRegistrar<ChatSessionLoadRequestListener>(
        "copilot.chat.session.load.request",
        ChatSessionLoadRequestListener::class.java
    ), SessionLoadRequestListener {
        override fun onSessionLoadRequest(project: Project?, chatSession: ChatSession) =
            ApplicationManager.getApplication().messageBus
                .syncPublisher(topic).onSessionLoadRequest(project, chatSession)
    }
}
