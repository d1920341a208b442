/*
 * Declares a project-level message topic for edit user messages. Its companion is both the topic
 * registrar and a MessageListener, so callers can invoke it directly and each message is
 * republished to the topic's subscribers.
 */
package com.github.cyvotia.agent.edit.input

import com.github.cyvotia.agent.edit.session.EditSession
import com.github.cyvotia.chat.input.ModelId
import com.github.cyvotia.platform.utils.events.ProjectLevelTopicRegistrar
import com.intellij.openapi.application.ApplicationManager

interface EditUserMessageListener {

    fun onUserMessage(content: String, editSession: EditSession, model: ModelId?)

    companion object : ProjectLevelTopicRegistrar<EditUserMessageListener>(
        "copilot.edit.message",
        EditUserMessageListener::class.java
    ), MessageListener {

        override fun onUserMessage(content: String, editSession: EditSession, model: ModelId?) {
            // syncPublisher delivers the call to every subscriber on the calling thread before
            // returning.
            ApplicationManager.getApplication().messageBus.syncPublisher(topic)
                .onUserMessage(content, editSession, model)
        }
    }
}
