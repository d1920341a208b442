/*
 * Application-level topic for requests to delete every chat session. Calling
 * onSessionDeleteRequest on the companion publishes the request synchronously to all subscribers
 * on the application message bus.
 */
package com.github.cyvotia.chat.session.listener

import com.github.cyvotia.platform.utils.events.AppLevelTopicRegistrar
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project

interface AllChatSessionsDeleteRequestListener {
    fun onSessionDeleteRequest(project: Project?)

    companion object : AppLevelTopicRegistrar<AllChatSessionsDeleteRequestListener>(
        "copilot.chat.all.sessions.delete.request",
        AllChatSessionsDeleteRequestListener::class.java
    ), AllSessionsDeleteRequestListener {
        // The project, which may be null, is passed unchanged to each subscriber before this call
        // returns.
        override fun onSessionDeleteRequest(project: Project?) =
            ApplicationManager.getApplication().messageBus
                .syncPublisher(topic).onSessionDeleteRequest(project)
    }
}
