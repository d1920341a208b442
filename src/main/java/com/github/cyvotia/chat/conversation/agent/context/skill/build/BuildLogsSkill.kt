/*
 * Exposes build console text as the "build-logs" skill, returning null when no text is available
 * and otherwise wrapping it in a BuildLogsResponse.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.build

import com.github.cyvotia.chat.conversation.agent.context.skill.ConversationSkill

class BuildLogsSkill(
  private val buildLogsService: BuildLogsService = com.github.cyvotia.chat.conversation.agent.context.skill.build.BuildLogsService()
): ConversationSkill {
  override val id: String
    get() = ID

  override fun resolveSkill(): BuildLogsResponse? {
    // Empty text still yields a response; only null is dropped.
    return buildLogsService.output?.toResponse()
  }

  private fun String.toResponse() = BuildLogsResponse(this)

  companion object {
    const val ID = "build-logs"
  }
}
