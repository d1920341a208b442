/*
 * Wraps captured run output as a conversation context response that Gson writes as a bare JSON
 * string, not an object.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.runtime

import com.github.cyvotia.chat.conversation.agent.context.ConversationContextResponse
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializer
import kotlin.jvm.JvmField

data class RuntimeLogsResponse(
    val output: String = ""
) : ConversationContextResponse {
    companion object {
        /**
         * This is a static field so Java-side Gson setup can register it, and an empty output is
         * written as "".
         */
        @JvmField
        val typeAdapter: JsonSerializer<RuntimeLogsResponse> =
            JsonSerializer<RuntimeLogsResponse> { src, _, _ ->
                JsonPrimitive(src.output)
            }
    }
}
