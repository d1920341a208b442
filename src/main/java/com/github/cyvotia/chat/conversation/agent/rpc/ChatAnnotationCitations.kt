/*
 * Gson-mapped citation record whose four string fields all default to empty.
 */
package com.github.cyvotia.chat.conversation.agent.rpc

import com.google.gson.annotations.SerializedName

data class ChatAnnotationCitations(
    @SerializedName("ip_type")
    val ipType: String = "",

    @SerializedName("url")
    val url: String = "",

    @SerializedName("license")
    val license: String = "",

    @SerializedName("snippet")
    val snippet: String = "",
) {

    /**
     * True only when all four fields are empty; one non-empty field, such as a url, makes it
     * false.
     */
    fun isEmpty(): Boolean {
        return ipType.isEmpty() &&
                url.isEmpty() &&
                license.isEmpty() &&
                snippet.isEmpty()
    }
}
