/*
 * Declares a message-bus topic for code block drag events. The companion object registers the
 * topic and acts as a ScrollingDragListener.
 */
package com.github.cyvotia.chat.message.codeblock

import com.github.cyvotia.platform.utils.events.ProjectLevelTopicRegistrar
import com.intellij.openapi.application.ApplicationManager

interface CodeBlockDragListener {
  /**
   * Register topic listener.
   */
  companion object : ProjectLevelTopicRegistrar<CodeBlockDragListener>(
    topicName = "copilot.chat.codeblock.drag",
    clazz = CodeBlockDragListener::class.java,
  ), ScrollingDragListener {
    override fun onDragEvent(event: DragEvent) {
      // Each drag event is forwarded at once to all subscribers through a synchronous publisher on
      // the application bus.
      ApplicationManager.getApplication().messageBus.syncPublisher(topic).onDragEvent(event)
    }

  }

  fun onDragEvent(event: DragEvent)

}
