/*
 * Describes an error reported during a conversation, with fields mapped to JSON by Gson through
 * their serialized names, plus a factory that builds one from a plain Int code.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.message

import com.google.gson.annotations.SerializedName
import com.google.gson.internal.LazilyParsedNumber

/**
 * The code is held as a LazilyParsedNumber, which keeps the number's text and parses it only when
 * a numeric value is read.
 */
data class ConversationError(
    @SerializedName("message")
    val message: String,

    @SerializedName("responseIsIncomplete")
    val responseIsIncomplete: Boolean?,

    @SerializedName("responseIsFiltered")
    val responseIsFiltered: Boolean?,

    @SerializedName("code")
    val code: LazilyParsedNumber? = LazilyParsedNumber("0"),

    @SerializedName("reason")
    val reason: String? = null,

    @SerializedName("modelName")
    val modelName: String? = null,

    @SerializedName("modelProviderName")
    val modelProviderName: String? = null
) {
    companion object {
        /**
         * JvmStatic lets Java callers write ConversationError.from(...) without going through
         * Companion.
         */
        @JvmStatic
        fun from(
            message: String,
            responseIsIncomplete: Boolean?,
            responseIsFiltered: Boolean?,
            code: Int?,
            reason: String? = null
        ): ConversationError {
            // A null code becomes "0", while 404 becomes LazilyParsedNumber("404"); the model name
            // fields are always left null here.
            return ConversationError(
                message = message,
                responseIsIncomplete = responseIsIncomplete,
                responseIsFiltered = responseIsFiltered,
                code = LazilyParsedNumber(code?.toString() ?: "0"),
                reason = reason,
                modelName = null,
                modelProviderName = null
            )
        }
    }
}
