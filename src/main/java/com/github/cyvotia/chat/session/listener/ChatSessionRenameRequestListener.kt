/*
 * Application-level topic for renaming a chat session. The companion publishes the project, the
 * session, the new name and its source synchronously to every subscriber on the application
 * message bus.
 */
package com.github.cyvotia.chat.session.listener

import com.github.cyvotia.chat.session.ChatSession
import com.github.cyvotia.chat.session.ChatSessionNameSource
import com.github.cyvotia.platform.utils.events.AppLevelTopicRegistrar
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project

interface ChatSessionRenameRequestListener {
    /**
     * Unlike the other request topics, project is non-null here. Callers must resolve a project
     * before publishing, as the rename menu item does with its fallback chain.
     */
    fun onSessionRenameRequest(
        project: Project,
        chatSession: ChatSession,
        newName: String,
        source: ChatSessionNameSource
    )

    companion object : AppLevelTopicRegistrar<ChatSessionRenameRequestListener>(
        "copilot.chat.session.rename.request",
        ChatSessionRenameRequestListener::class.java
    ), SessionRenameRequestListener {
        override fun onSessionRenameRequest(
            project: Project,
            chatSession: ChatSession,
            newName: String,
            source: ChatSessionNameSource
        ) = ApplicationManager.getApplication().messageBus
                .syncPublisher(topic).onSessionRenameRequest(project, chatSession, newName, source)
    }
}
