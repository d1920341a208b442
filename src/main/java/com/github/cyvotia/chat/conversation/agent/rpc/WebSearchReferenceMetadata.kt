/*
 * Optional display name and icon for a web search reference, read from snake_case JSON keys.
 */
package com.github.cyvotia.chat.conversation.agent.rpc

import com.google.gson.annotations.SerializedName

data class WebSearchReferenceMetadata(
    @SerializedName("display_name")
    val displayName: String? = null,
    @SerializedName("display_icon")
    val displayIcon: String? = null
)
