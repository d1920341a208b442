/*
 * Holds a list of project label strings as a conversation context response, which Gson fills from
 * the JSON "labels" field.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.labels

import com.github.cyvotia.chat.conversation.agent.context.ConversationContextResponse
import com.google.gson.annotations.SerializedName

/**
 * The labels list is empty unless labels are supplied.
 */
data class ProjectLabelsResponse(
    @SerializedName("labels")
    val labels: List<String> = emptyList(),
) : ConversationContextResponse
