package com.github.cyvotia.chat.precondition

import com.github.cyvotia.platform.utils.application
import com.github.cyvotia.platform.utils.subscribe

/**
 * Listener for chat preconditions.
 */
interface ChatPreconditionsListener {
  /**
   * Notifies that the preconditions are provided.
   *
   * The given [block] will be executed for each change of preconditions.
   */
  fun onPreconditions(block: (preconditions: ChatPreconditions) -> Unit)

  companion object : ChatPreconditionsListener {
    // Shared by every block registered through this companion, not kept per block.
    private var lastPreconditions: ChatPreconditions? = null

    override fun onPreconditions(block: (preconditions: ChatPreconditions) -> Unit) {
      application().subscribe(ChatPreconditionsEventing.topic, ChatPreconditionsEventing { preconditions ->
        if (preconditions != lastPreconditions) {
          // Data-class equality is used, so publishing equal preconditions again does not rerun
          // the block.
          lastPreconditions = preconditions
          block(preconditions)
        }
      })
    }
  }
}
