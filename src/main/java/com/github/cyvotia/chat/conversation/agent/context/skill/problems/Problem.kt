/*
 * One problem for the response, serialized with keys message and range.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.problems

import com.google.gson.annotations.SerializedName

data class Problem(
    @SerializedName("message")
    val message: String,
    @SerializedName("range")
    val range: Range
)
