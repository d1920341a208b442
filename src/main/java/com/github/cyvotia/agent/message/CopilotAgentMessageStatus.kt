/*
 * Lists message outcomes; isOk is true for OK alone.
 */
package com.github.cyvotia.agent.message

enum class CopilotAgentMessageStatus {
    OK, ERROR, FILTERED, CANCELLED;

    val isOk: Boolean get() = this == OK
}
