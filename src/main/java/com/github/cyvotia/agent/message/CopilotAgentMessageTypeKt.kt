/*
 * Adds an isResponse check, true only for the RESPONSE type.
 */
@file:JvmName("CopilotAgentMessageTypeKt")

package com.github.cyvotia.agent.message

val CopilotAgentMessageType.isResponse: Boolean get() = this == CopilotAgentMessageType.RESPONSE
