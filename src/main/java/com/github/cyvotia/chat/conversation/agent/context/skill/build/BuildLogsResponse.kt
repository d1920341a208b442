/*
 * Carries build console text as a conversation context response.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.build

import com.github.cyvotia.chat.conversation.agent.context.ConversationContextResponse
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializer
import kotlin.jvm.JvmField

data class BuildLogsResponse(
  val output: String = "",
): ConversationContextResponse {
  companion object {
    @JvmField
    val typeAdapter = JsonSerializer<BuildLogsResponse> { response, _, _ ->
      JsonPrimitive(response.output)
    }
  }
}
