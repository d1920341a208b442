/*
 * Sends chat preconditions to the subscribers of the application-level preconditions topic, with
 * the companion object as the ready-made publisher.
 */
package com.github.cyvotia.chat.precondition

import com.github.cyvotia.platform.utils.application

/**
 * Publisher for chat preconditions.
 */
interface ChatPreconditionsPublisher {
  /**
   * Publish the given preconditions.
   */
  fun publish(preconditions: ChatPreconditions)

  companion object : ChatPreconditionsPublisher {
    override fun publish(preconditions: ChatPreconditions) {
      // The sync publisher calls the subscribers on this thread before publish returns.
      application().messageBus.syncPublisher(ChatPreconditionsEventing.topic).onPreconditions(preconditions)
    }
  }
}
