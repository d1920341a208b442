package com.github.cyvotia.chat.conversation.agent.rpc.command

/**
 * Status values for language model tool invocation results.
 */
enum class LMToolInvocationStatus(val status: String) {
    SUCCESS("success"),
    ERROR("error"),
    CANCELLED("cancelled");

    companion object {
        /**
         * Converts a string status to the corresponding enum value.
         *
         * @param status The status string to convert
         * @return The corresponding LMToolInvocationStatus or null if not found
         */
        fun fromStatus(status: String?): LMToolInvocationStatus? {
            // Matching is exact and case-sensitive, so "Success" returns null. A null or unknown
            // status also returns null instead of throwing.
            return entries.find { it.status == status }
        }
    }
}
