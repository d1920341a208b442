/*
 * Defines the message bus topic and callback through which coding agent messages reach
 * subscribers; CodingAgentManager publishes on this topic.
 */
package com.github.cyvotia.github.codingAgent.lsp

import com.intellij.util.messages.Topic
import kotlin.jvm.JvmField

interface CodingAgentRequestListener {
    fun onCodingAgentMessage(request: CodingAgentMessageRequest)

    companion object {
        @JvmField
        val TOPIC = Topic.create("github.copilot.codingAgent", CodingAgentRequestListener::class.java)
    }
}
