/*
 * Billing details for a model: a premium flag and a numeric multiplier, both non-null.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.google.gson.annotations.SerializedName

data class CopilotModelBilling(
        @SerializedName("isPremium")
        val isPremium: Boolean,

        @SerializedName("multiplier")
        val multiplier: Double
)
