/*
 * Application-level topic for deleting one chat session. The delete menu item calls the companion,
 * which forwards the project and session synchronously to every subscriber on the application
 * message bus before returning.
 */
package com.github.cyvotia.chat.session.listener

import com.github.cyvotia.chat.session.ChatSession
import com.github.cyvotia.platform.utils.events.AppLevelTopicRegistrar
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project

interface ChatSessionDeleteRequestListener {
    fun onSessionDeleteRequest(project: Project?, chatSession: ChatSession)

    companion object : AppLevelTopicRegistrar<ChatSessionDeleteRequestListener>(
        "copilot.chat.session.delete.request",
        ChatSessionDeleteRequestListener::class.java
    ), SessionDeleteRequestListener {
        // Delivery is synchronous, so code that follows this call, such as the post-dialog
        // callbacks, runs after all subscribers.
        override fun onSessionDeleteRequest(project: Project?, chatSession: ChatSession) =
            ApplicationManager.getApplication().messageBus
                .syncPublisher(topic).onSessionDeleteRequest(project, chatSession)
    }
}
