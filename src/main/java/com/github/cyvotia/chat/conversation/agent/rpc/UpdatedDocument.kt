/*
 * Pairs a document URI with its text under the JSON names uri and text, and UpdatedDocuments wraps
 * its varargs in a list.
 */
package com.github.cyvotia.chat.conversation.agent.rpc

import com.google.gson.annotations.SerializedName

data class UpdatedDocument(
    @SerializedName("uri")
    val uri: String,

    @SerializedName("text")
    val text: String,
)

fun UpdatedDocuments(vararg updatedDocuments: UpdatedDocument) = listOf(*updatedDocuments)
