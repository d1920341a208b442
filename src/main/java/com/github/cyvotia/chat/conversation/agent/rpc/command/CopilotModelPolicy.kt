/*
 * A model's policy, made of two non-null strings: a state and its terms.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.google.gson.annotations.SerializedName

data class CopilotModelPolicy(
        @SerializedName("state")
        val state: String,

        @SerializedName("terms")
        val terms: String
)
