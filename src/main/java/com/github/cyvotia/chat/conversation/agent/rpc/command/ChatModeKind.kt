/*
 * Lists the chat mode kinds, each mapped by Gson to its same-named JSON string.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.google.gson.annotations.SerializedName

enum class ChatModeKind {
    @SerializedName("Ask")
    Ask,
    @SerializedName("Edit")
    Edit,
    @SerializedName("Agent")
    Agent
}
