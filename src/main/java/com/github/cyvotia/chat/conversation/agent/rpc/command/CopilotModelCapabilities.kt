/*
 * Wraps the supports object that CopilotModel.supportsVision reads its vision flag from.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.google.gson.annotations.SerializedName

data class CopilotModelCapabilities(
        @SerializedName("supports")
        val supports: CopilotModelCapabilitiesSupports
)
