/*
 * Serialised branch head with the JSON keys name and upstream; upstream is null when no branch is
 * tracked.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.git

import com.google.gson.annotations.SerializedName

data class Head(
    @SerializedName("name")
    val name: String,

    @SerializedName("upstream")
    val upstream: Remote?,
)
