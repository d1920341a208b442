/*
 * Holds a dependency name and optional version, which Gson maps to the JSON keys "name" and
 * "version".
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.metadata

import com.google.gson.annotations.SerializedName

data class DependencyResponse(
    @SerializedName("name")
    val name: String,

    @SerializedName("version")
    val version: String? = null
)
