/*
 * Serialised remote with the JSON keys name and url, used both in the remotes list and as a head's
 * upstream.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.git

import com.google.gson.annotations.SerializedName

data class Remote(
    @SerializedName("name")
    val name: String,

    @SerializedName("url")
    val url: String,
)
