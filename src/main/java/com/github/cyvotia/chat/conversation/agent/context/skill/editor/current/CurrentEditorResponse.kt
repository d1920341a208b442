package com.github.cyvotia.chat.conversation.agent.context.skill.editor.current

import com.github.cyvotia.chat.conversation.agent.context.ConversationContextResponse
import com.google.gson.annotations.SerializedName

/**
 * The response class for the editor skill.
 */
data class CurrentEditorResponse(
    @SerializedName("uri")
    val uri: String,
    @SerializedName("visibleRange")
    val visibleRange: VisibleRange,
    @SerializedName("selection")
    val selection: Selection,
) : ConversationContextResponse
