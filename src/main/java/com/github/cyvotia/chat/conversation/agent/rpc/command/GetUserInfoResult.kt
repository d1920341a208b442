/*
 * Holds the user-info reply: name and plan strings plus the raw record as CopilotUserInfo.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.google.gson.annotations.SerializedName

data class GetUserInfoResult(
    @SerializedName("userName")
    val userName: String,
    @SerializedName("copilotPlan")
    val copilotPlan: String,
    @SerializedName("rawUserInfo")
    val rawUserInfo: CopilotUserInfo
)
