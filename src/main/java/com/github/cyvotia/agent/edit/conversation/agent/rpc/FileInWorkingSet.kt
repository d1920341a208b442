/*
 * Gson-mapped record of one file in a working set, identified by its URI. Type and status default
 * to "file" and "included", and the range and timestamp fields are optional.
 */
package com.github.cyvotia.agent.edit.conversation.agent.rpc

import com.google.gson.annotations.SerializedName

data class FileInWorkingSet(
    @SerializedName("type")
    val type: String? = "file",
    @SerializedName("status")
    val status: String? = "included",
    @SerializedName("range")
    val range: Range? = null,
    @SerializedName("uri")
    val uri: String,
    @SerializedName("openedAt")
    val openedAt: String? = null,
    @SerializedName("activeAt")
    val activeAt: String? = null,
)
