/*
 * Records who set a session name, the user or Copilot, each carrying a lowercase string value,
 * with positive and negated checks for both.
 */
package com.github.cyvotia.chat.session

enum class ChatSessionNameSource(val value: String) {
    USER("user"),
    COPILOT("copilot");

    fun isUser(): Boolean {
        return this == USER
    }

    fun isNotUser(): Boolean {
        return !this.isUser()
    }

    fun isCopilot(): Boolean {
        return this == COPILOT
    }

    fun isNotCopilot(): Boolean {
        return !this.isCopilot()
    }
}
