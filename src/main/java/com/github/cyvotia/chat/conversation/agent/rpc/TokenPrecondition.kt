/*
 * A Precondition with a type and status, plus a githubAppId that may be null.
 */
package com.github.cyvotia.chat.conversation.agent.rpc

import com.google.gson.annotations.SerializedName

data class TokenPrecondition(
    @SerializedName("type")
    override val type: String,
    @SerializedName("status")
    override val status: String,
    @SerializedName("githubAppId")
    val githubAppId: String?,
) : Precondition
