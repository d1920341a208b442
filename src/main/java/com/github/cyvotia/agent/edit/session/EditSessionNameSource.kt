/*
 * Tells whether a user or Copilot last renamed a session; Copilot renames apply only while the
 * source is not user.
 */
package com.github.cyvotia.agent.edit.session

enum class EditSessionNameSource(val value: String) {
    USER("user"),
    COPILOT("copilot"),
    ;

    val isUser get() = this == USER
    val isNotUser get() = !isUser

    val isCopilot get() = this == COPILOT
    val isNotCopilot get() = !isCopilot
}
