/*
 * From the text and the caret position, decides whether the chat input is an @-prefixed agent
 * mention still being typed, and which name it holds.
 */
package com.github.cyvotia.chat.input.agent

internal object AgentInputProcessor : RemoteAgentInputProcessor {

    override fun process(input: String, caretPosition: Int): RemoteAgentProcessedInput = when {
        !input.startsWith("@") -> RemoteAgentProcessedInput(false, null)

        // A lone @ counts only when the caret sits right after it.
        input == "@" -> RemoteAgentProcessedInput(caretPosition == 1, null)

        else -> {
            val whitespaceIndex = input.indexOf(" ")
            if (whitespaceIndex == -1) {
                RemoteAgentProcessedInput(true, input.removePrefix("@"))
            } else if (caretPosition < whitespaceIndex + 1) {
                RemoteAgentProcessedInput(true, input.substring(1, whitespaceIndex))
            } else {
                RemoteAgentProcessedInput(false, null)
            }
        }
    }
}
