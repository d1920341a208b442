/*
 * Maps text and caret to a RemoteAgentProcessedInput. The companion delegates to
 * AgentInputProcessor, so the interface name serves as an implementation.
 */
package com.github.cyvotia.chat.input.agent

interface RemoteAgentInputProcessor {
    fun process(input: String, caretPosition: Int): RemoteAgentProcessedInput

    companion object : RemoteAgentInputProcessor {
        override fun process(input: String, caretPosition: Int): RemoteAgentProcessedInput =
            AgentInputProcessor.process(input, caretPosition)
    }
}
