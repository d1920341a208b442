/*
 * Wraps the pair [result, error] as one array, and accept and dismiss build the two outcomes.
 */
package com.github.cyvotia.chat.conversation.agent.tool

import com.github.cyvotia.chat.conversation.agent.rpc.RpcError

@JvmInline
value class ToolConfirmationResult private constructor(val value: Array<Any?>) {
    constructor(result: Result, error: RpcError? = null) : this(arrayOf(result, error))

    data class Result(val result: String)

    val result: Result
        get() = value[0] as Result

    /**
     * Read this only when an error was given: after accept() slot 1 is null, and the cast to
     * non-null RpcError then throws.
     */
    val error: RpcError
        get() = value[1] as RpcError

    companion object {
        fun accept() = ToolConfirmationResult(Result("accept"))
        fun dismiss(error: RpcError? = null) = ToolConfirmationResult(Result("dismiss"), error)
    }
}
