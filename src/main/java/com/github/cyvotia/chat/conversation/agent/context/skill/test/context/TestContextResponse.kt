/*
 * JSON form of a test context. SerializedName pins the keys, so renaming a property keeps the wire
 * format.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.test.context

import com.github.cyvotia.chat.conversation.agent.context.ConversationContextResponse
import com.google.gson.annotations.SerializedName

data class TestContextResponse(
    @SerializedName("currentFileUri")
    val currentFileUri: String,
    @SerializedName("sourceFileUri")
    val sourceFileUri: String?,
    @SerializedName("testFileUri")
    val testFileUri: String?
): ConversationContextResponse
