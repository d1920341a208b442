/*
 * Represents a directory by its URI, with its type always set to the constant "directory".
 */
package com.github.cyvotia.chat.conversation.agent.rpc

import com.google.gson.annotations.SerializedName

data class DirectoryReference(
    @SerializedName("uri") val uri: String,
) : Reference {
    /**
     * Declared in the body, type is left out of equals, hashCode, toString and copy.
     */
    @SerializedName("type") override val type: String = TYPE
    companion object {
        const val TYPE = "directory"
    }
}
