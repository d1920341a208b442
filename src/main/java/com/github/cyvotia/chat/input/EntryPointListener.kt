/*
 * Defines a listener for chat entry points. The companion owns the message bus topic and also acts
 * as a listener, forwarding each call to all subscribers of that topic.
 */
package com.github.cyvotia.chat.input

import com.github.cyvotia.platform.utils.events.ProjectLevelTopicRegistrar
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project

interface EntryPointListener {

    fun onEntryPoint(content: String, project: Project?)

    companion object :
        ProjectLevelTopicRegistrar<EntryPointListener>("copilot.chat.entrypoint", EntryPointListener::class.java),
        CopilotEntryPointListener {
        override fun onEntryPoint(content: String, project: Project?) {
            // Publishes on the application-wide bus and passes the project, which may be null, as
            // an argument.
            ApplicationManager.getApplication().messageBus
                .syncPublisher(topic).onEntryPoint(content, project)
        }
    }
}
