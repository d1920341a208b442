/*
 * Application-level topic for requests to create a new chat session. The companion forwards
 * onSessionCreateRequest synchronously to every subscriber on the application message bus, and the
 * project may be null.
 */
package com.github.cyvotia.chat.session.listener

import com.github.cyvotia.platform.utils.events.AppLevelTopicRegistrar
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project

interface ChatSessionCreateRequestListener {
    fun onSessionCreateRequest(project: Project?)

    companion object : AppLevelTopicRegistrar<ChatSessionCreateRequestListener>(
        "copilot.chat.session.create.request",
        ChatSessionCreateRequestListener::class.java
    ), SessionCreateRequestListener {
        override fun onSessionCreateRequest(project: Project?) =
            ApplicationManager.getApplication().messageBus
                .syncPublisher(topic).onSessionCreateRequest(project)
    }
}
