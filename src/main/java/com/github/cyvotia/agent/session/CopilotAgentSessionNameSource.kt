/*
 * Tags where a session name came from, with its string value, and decides which origin may
 * overwrite which.
 */
package com.github.cyvotia.agent.session

/**
 * Source of the session name.
 */
@Suppress("unused")
enum class CopilotAgentSessionNameSource(val value: String) {

    USER("user"),
    COPILOT("copilot"),
    ;

    val isUser get() = this == USER
    val isNotUser get() = !isUser
    val isCopilot get() = this == COPILOT
    val isNotCopilot get() = !isCopilot

    /**
     * A USER name accepts only USER updates, while a COPILOT name accepts either origin.
     */
    fun couldBeUpdatedTo(source: CopilotAgentSessionNameSource) = when (this) {
        USER -> source.isUser
        COPILOT -> true
    }

}
