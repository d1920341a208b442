/*
 * Carries one changed file for review, as Gson-named JSON fields: its uri, path, and base and head
 * contents.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.google.gson.annotations.SerializedName

data class CodeChanges(
    @SerializedName("uri") val uri: String,
    @SerializedName("path") val path: String,
    @SerializedName("baseContent") val baseContent: String,
    @SerializedName("headContent") val headContent: String
)
