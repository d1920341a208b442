/*
 * Maps one review comment to and from JSON through Gson. Its stableHash covers only the content
 * fields, so the same comment at a shifted range hashes the same.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.google.gson.annotations.SerializedName

/**
 * A null suggestion hashes like an empty one. The hash is Int.hashCode as decimal text, so it may
 * be negative, such as "-1234".
 */
data class ReviewComment(
    @SerializedName("uri")
    val uri: String,
    @SerializedName("range")
    val range: Selection,
    @SerializedName("message")
    val message: String,
    @SerializedName("kind")
    val kind: String,
    @SerializedName("severity")
    val severity: String,
    @SerializedName("suggestion")
    val suggestion: String? = null
) {
    /**
     * Hash of the comment's content fields; the range is not included.
     */
    val stableHash: String
        get() = "$uri:$message:$kind:$severity:${suggestion.orEmpty()}".hashCode().toString()
}
