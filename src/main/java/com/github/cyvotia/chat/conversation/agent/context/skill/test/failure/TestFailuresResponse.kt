/*
 * Gson-serialized context response that holds the failures as one "failures" array, in the order
 * they were given.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.test.failure

import com.github.cyvotia.chat.conversation.agent.context.ConversationContextResponse
import com.google.gson.annotations.SerializedName

data class TestFailuresResponse(
    @SerializedName("failures") val failures: List<TestFailure>
) : ConversationContextResponse
