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
    override fun onPreconditions(block: (preconditions: ChatPreconditions) -> Unit) {
      // Kept per block, so each registered block sees its own last preconditions.
      var lastPreconditions: ChatPreconditions? = null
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
