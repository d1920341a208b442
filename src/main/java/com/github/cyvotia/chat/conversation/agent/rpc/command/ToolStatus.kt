/*
 * Two tool states, written in JSON as "enabled" or "disabled".
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.google.gson.annotations.SerializedName

enum class ToolStatus {
    @SerializedName("enabled")
    ENABLED,

    @SerializedName("disabled")
    DISABLED
}
