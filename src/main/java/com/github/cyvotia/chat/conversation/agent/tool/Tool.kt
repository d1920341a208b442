package com.github.cyvotia.chat.conversation.agent.tool

import com.github.cyvotia.chat.conversation.agent.rpc.command.LanguageModelToolResult
import com.google.gson.JsonObject

/**
 * Tool interface for all tools with unified suspend context.
 */
interface Tool {
    val name: String
    suspend fun invoke(input: JsonObject?): LanguageModelToolResult
}
