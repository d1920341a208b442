package com.github.cyvotia.chat.precondition

/**
 * A precondition for whether *chat* is enabled.
 */
data class ChatEnabledPrecondition(val status: ChatPreconditionStatus) {
  /**
   * Default before the enabled state is known; ChatPreconditions.status() maps it to UNKNOWN.
   */
  companion object {
    /**
     * Unknown chat enabled precondition.
     */
    val UNKNOWN = ChatEnabledPrecondition(ChatPreconditionStatus.UNKNOWN)
  }
}
