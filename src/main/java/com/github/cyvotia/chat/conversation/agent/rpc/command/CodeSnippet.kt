/*
 * One file snippet sent for review: uri, path, text, and the startLine and endLine it covers.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.google.gson.annotations.SerializedName

data class CodeSnippet(
    @SerializedName("uri") val uri: String,
    @SerializedName("path") val path: String,
    @SerializedName("content") val content: String,
    @SerializedName("startLine") val startLine: Int,
    @SerializedName("endLine") val endLine: Int
)
