/*
 * Holds the message string describing a step's error.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.message

data class StepError(
    val message: String
)
