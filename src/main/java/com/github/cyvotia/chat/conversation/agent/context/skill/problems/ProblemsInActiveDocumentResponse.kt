package com.github.cyvotia.chat.conversation.agent.context.skill.problems

import com.github.cyvotia.chat.conversation.agent.context.ConversationContextResponse
import com.google.gson.annotations.SerializedName

/**
 * Response if there are problems in the active document.
 * It contains the URI of the active document and a list of problems found in that document.
 */
data class ProblemsInActiveDocumentResponse(
    @SerializedName("uri")
    val uri: String,
    @SerializedName("problems")
    val problems: List<Problem>
) : ConversationContextResponse
