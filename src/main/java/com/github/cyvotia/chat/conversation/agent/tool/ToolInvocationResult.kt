/*
 * Packs a tool result and an optional RPC error into one two-slot array behind an inline value
 * class.
 */
package com.github.cyvotia.chat.conversation.agent.tool

import com.github.cyvotia.chat.conversation.agent.rpc.RpcError
import com.github.cyvotia.chat.conversation.agent.rpc.command.LanguageModelToolResult

@JvmInline
value class ToolInvocationResult private constructor(val value: Array<Any?>) {
    /**
     * The only public constructor, so slot 0 holds the result and slot 1 the error or null.
     */
    constructor(result: LanguageModelToolResult, error: RpcError? = null) : this(arrayOf(result, error))

    val result: LanguageModelToolResult
        get() = value[0] as LanguageModelToolResult
    val error: RpcError
        get() = value[1] as RpcError
}
