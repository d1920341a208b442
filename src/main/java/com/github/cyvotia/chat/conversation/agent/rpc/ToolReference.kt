/*
 * Names a tool by uri, with optional name, server and description, as a Reference.
 */
package com.github.cyvotia.chat.conversation.agent.rpc

import com.google.gson.annotations.SerializedName

data class ToolReference(
    @SerializedName("uri")
    val uri: String,
    @SerializedName("name")
    val name: String? = null,
    @SerializedName("server")
    val server: String? = null,
    @SerializedName("description")
    val description: String? = null,
) : Reference {
    /**
     * Declared outside the constructor, so it is fixed to TYPE and left out of the data class's
     * equals, hashCode, copy and toString.
     */
    @SerializedName("type")
    override val type: String = TYPE

    companion object {
        const val TYPE = "tool"
    }
}
