package com.github.cyvotia.agent.tokens

/**
 * Closed set of four token kinds, each a data class holding one name string.
 */
sealed interface InputToken {
    data class File(val fileName: String) : InputToken
    data class Tool(val toolName: String) : InputToken
    data class Prompt(val promptName: String) : InputToken
    data class RemoteAgent(val agentName: String) : InputToken
}
