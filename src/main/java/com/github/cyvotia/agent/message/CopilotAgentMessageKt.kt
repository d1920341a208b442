/*
 * Adds an isNotDeleted check, true only while deletedAt is null.
 */
@file:JvmMultifileClass
@file:JvmName("CopilotAgentMessageKt")

package com.github.cyvotia.agent.message

val CopilotAgentMessage.isNotDeleted: Boolean get() = deletedAt == null
