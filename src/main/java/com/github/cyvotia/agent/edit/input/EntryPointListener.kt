/*
 * Defines the entry-point topic; its companion implements CopilotEntryPointListener and forwards
 * each call, content and nullable project unchanged, to the topic's synchronous publisher.
 */
package com.github.cyvotia.agent.edit.input

import com.github.cyvotia.platform.utils.events.ProjectLevelTopicRegistrar
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project

interface EntryPointListener {

    fun onEntryPoint(content: String, project: Project?)

    companion object : ProjectLevelTopicRegistrar<EntryPointListener>(
        "copilot.edit.entrypoint",
        EntryPointListener::class.java
    ), CopilotEntryPointListener {
        override fun onEntryPoint(content: String, project: Project?) {
            ApplicationManager.getApplication().messageBus.syncPublisher(topic)
                .onEntryPoint(content, project)
        }
    }
}
