/*
 * Gson-mapped folder; as a plain class, instances compare by identity.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.google.gson.annotations.SerializedName

class WorkspaceFolder(
    @SerializedName("uri")
    val uri: String,
    @SerializedName("name")
    val name: String,
)
