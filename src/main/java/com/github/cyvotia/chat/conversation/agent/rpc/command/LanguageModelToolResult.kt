package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.google.gson.annotations.SerializedName

/**
 * Represents the result of a language model tool invocation.
 * Contains both the content of the result and the status of the invocation.
 */
data class LanguageModelToolResult(
    @SerializedName("content")
    val content: List<LanguageModelTextPart>,
    @SerializedName("status")
    val status: String? = LMToolInvocationStatus.SUCCESS.status
) {
    /**
     * Status is kept as a String, so it can hold values outside LMToolInvocationStatus; fromStatus
     * maps those to null.
     */
    companion object {
        /**
         * Creates a LanguageModelToolResult for a successful invocation.
         */
        fun success(vararg contents: String): LanguageModelToolResult {
            // Each argument becomes one LanguageModelTextPart, in argument order. With no
            // arguments, content is an empty list, not null.
            return LanguageModelToolResult(
                content = contents.map { LanguageModelTextPart(it) },
                status = LMToolInvocationStatus.SUCCESS.status
            )
        }

        /**
         * Creates a LanguageModelToolResult for an error.
         */
        fun error(vararg contents: String): LanguageModelToolResult {
            // Builds content the same way as success; only the status differs.
            return LanguageModelToolResult(
                content = contents.map { LanguageModelTextPart(it) },
                status = LMToolInvocationStatus.ERROR.status
            )
        }

        /**
         * Creates a LanguageModelToolResult for a cancelled invocation.
         */
        fun cancelled(vararg contents: String): LanguageModelToolResult {
            return LanguageModelToolResult(
                content = contents.map { LanguageModelTextPart(it) },
                status = LMToolInvocationStatus.CANCELLED.status
            )
        }
    }
}
