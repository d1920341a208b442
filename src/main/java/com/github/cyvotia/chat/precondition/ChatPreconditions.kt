package com.github.cyvotia.chat.precondition

/**
 * The preconditions for chat.
 */
data class ChatPreconditions(
  val status: ChatPreconditionStatus,
  val token: ChatTokenPrecondition,
  val chatEnabled: ChatEnabledPrecondition
) {
  /**
   * The overall status derived from the token and chat enabled preconditions.
   */
  fun status(): ChatPreconditionStatus =
    when {
      // An UNKNOWN token still yields OK here; only a FAILED token blocks enabled chat. The stored
      // `status` property is not consulted.
      isChatEnabled() && !token.status.isFailed() ->
        ChatPreconditionStatus.OK

      // The token is ignored here; chat enabled as FAILED ends in FAILED.
      chatEnabled.status.isUnknown() ->
        ChatPreconditionStatus.UNKNOWN

      else ->
        ChatPreconditionStatus.FAILED
    }

  companion object {
    /**
     * Unknown chat preconditions.
     */
    val UNKNOWN = ChatPreconditions(
      ChatPreconditionStatus.UNKNOWN,
      ChatTokenPrecondition.UNKNOWN,
      ChatEnabledPrecondition.UNKNOWN
    )
  }
}
