/*
 * Declares an application-level message bus topic for requests to load a given edit session, where
 * the project may be null.
 */
package com.github.cyvotia.agent.edit.session.listener

import com.github.cyvotia.agent.edit.session.EditSession
import com.github.cyvotia.platform.utils.events.AppLevelTopicRegistrar
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project

fun interface EditSessionLoadRequestListener {
    fun onSessionLoadRequest(project: Project?, editSession: EditSession)

    companion object : AppLevelTopicRegistrar<EditSessionLoadRequestListener>(
        "copilot.edit.session.load.request",
        EditSessionLoadRequestListener::class.java
    ), SessionLoadRequestListener {
        // Forwards to the topic's synchronous publisher, so every subscriber handles the session
        // on the caller's thread before this returns.
        override fun onSessionLoadRequest(project: Project?, editSession: EditSession) {
            ApplicationManager.getApplication().messageBus.syncPublisher(topic).onSessionLoadRequest(project, editSession)
        }
    }
}
