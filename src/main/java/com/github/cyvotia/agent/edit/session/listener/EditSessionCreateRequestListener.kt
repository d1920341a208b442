/*
 * Declares an application-level message bus topic for requests to create an edit session, where
 * the project may be null.
 */
package com.github.cyvotia.agent.edit.session.listener

import com.github.cyvotia.platform.utils.events.AppLevelTopicRegistrar
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project

fun interface EditSessionCreateRequestListener {
    fun onEditSessionCreateRequest(project: Project?)

    companion object : AppLevelTopicRegistrar<EditSessionCreateRequestListener>(
        "copilot.edit.session.create.request",
        EditSessionCreateRequestListener::class.java
    ), SessionCreateRequestListener {
        // Forwards to the topic's synchronous publisher, so each subscriber runs on the caller's
        // thread before this returns.
        override fun onEditSessionCreateRequest(project: Project?) {
            ApplicationManager.getApplication().messageBus.syncPublisher(topic).onEditSessionCreateRequest(project)
        }
    }
}
