/*
 * Same fields as WorkspaceFolder, but a data class with value equality.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.google.gson.annotations.SerializedName

data class WorkspaceFolderSchema(
    @SerializedName("uri")
    val uri: String,
    @SerializedName("name")
    val name: String,
)
