/*
 * Holds one capability flag, vision, which CopilotModel.supportsVision returns.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.google.gson.annotations.SerializedName

data class CopilotModelCapabilitiesSupports(
        @SerializedName("vision")
        val vision: Boolean
)
