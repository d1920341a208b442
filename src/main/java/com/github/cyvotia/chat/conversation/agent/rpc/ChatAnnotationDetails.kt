/*
 * Gson-mapped descriptive details for an annotation; each field is nullable but defaults to an
 * empty string.
 */
package com.github.cyvotia.chat.conversation.agent.rpc

import com.google.gson.annotations.SerializedName

data class ChatAnnotationDetails(
    @SerializedName("type")
    val type: String? = "",

    @SerializedName("description")
    val description: String? = "",

    @SerializedName("ui_type")
    val uiType: String? = "",

    @SerializedName("ui_description")
    val uiDescription: String? = "",
)
