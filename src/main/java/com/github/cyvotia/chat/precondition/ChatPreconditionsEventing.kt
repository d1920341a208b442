package com.github.cyvotia.chat.precondition

import com.intellij.util.messages.Topic

/**
 * The eventing for chat preconditions.
 */
internal fun interface ChatPreconditionsEventing {
  /**
   * Notifies that the preconditions are provided.
   */
  fun onPreconditions(preconditions: ChatPreconditions)

  companion object {
    // Application-level topic, so publishers and subscribers share the application message bus.
    @Topic.AppLevel
    val topic = Topic.create(
      "copilot.chat.preconditions",
      ChatPreconditionsEventing::class.java
    )
  }
}
