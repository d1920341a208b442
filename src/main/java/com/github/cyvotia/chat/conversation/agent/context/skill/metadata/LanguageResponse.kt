package com.github.cyvotia.chat.conversation.agent.context.skill.metadata

import com.google.gson.annotations.SerializedName

/**
 * SerializedName pins the JSON keys, so renaming a property leaves the wire field names unchanged.
 */
data class LanguageResponse(
    /**
     * The Language Server Protocol ID.
     */
    @SerializedName("id")
    val id: String,
    /**
     * The name of the Language.
     */
    @SerializedName("name")
    val name: String,
    /**
     * The version of the Programming Language, e.g. 1.8 for Java.
     */
    @SerializedName("version")
    val version: String? = null,
)
