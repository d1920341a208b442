/*
 * Defines a listener for code block drag events; the companion is itself a listener whose
 * onDragEvent publishes the event synchronously to all subscribers of its topic on the application
 * message bus.
 */
package com.github.cyvotia.agent.message.codeblock

import com.github.cyvotia.platform.utils.events.ProjectLevelTopicRegistrar
import com.intellij.openapi.application.ApplicationManager

interface CodeBlockDragListener {
    fun onDragEvent(event: DragEvent)

    companion object : ProjectLevelTopicRegistrar<CodeBlockDragListener>(
        "copilot.agent.codeblock.drag", CodeBlockDragListener::class.java
    ), ScrollingDragListener {
        override fun onDragEvent(event: DragEvent) {
            ApplicationManager.getApplication().messageBus.syncPublisher(topic).onDragEvent(
                event
            )
        }
    }
}
