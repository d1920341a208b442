/*
 * Answers a JSON-RPC request for one server's effective sampling settings. It runs the lookup in
 * McpSamplingConfigurationService on the plugin's coroutine scope and completes a promise with the
 * result.
 */
package com.github.cyvotia.mcp.service

import com.github.cyvotia.CopilotPluginService
import com.github.cyvotia.chat.conversation.agent.rpc.RpcError
import com.github.cyvotia.lang.agent.rpc.JsonRpcRequestListener
import kotlinx.coroutines.launch
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise

/**
 * Listener for reading MCP server sampling configuration.
 * Returns the effective sampling configuration for the specified server.
 */
class McpSamplingConfigReadListener : JsonRpcRequestListener<McpSamplingConfigReadListener.ReadConfigParams, Array<Any?>> {

    data class ReadConfigParams(val serverName: String)

    /**
     * Returns a pending promise at once. The promise is always resolved and never rejected, with a
     * two-element array: [config, null] on success, or [null, RpcError(500, message)] when any
     * Throwable occurs.
     */
    override fun handleMessage(request: ReadConfigParams): Promise<Array<Any?>> {
        val promise = AsyncPromise<Array<Any?>>()
        CopilotPluginService.coroutineScope.launch {
            try {
                // Trimming lets " name " match the key "name" in sampling.json.
                val serverName = request.serverName.trim()
                val samplingService = McpSamplingConfigurationService.getInstance()
                val config = samplingService.getEffectiveSamplingConfig(serverName)
                promise.setResult(arrayOf(config, null))
            } catch (error: Throwable) {
                promise.setResult(arrayOf(null, RpcError(500, error.message ?: "Internal error")))
            }
        }
        return promise
    }

    override fun getRequestType(): Class<ReadConfigParams> = ReadConfigParams::class.java

    override fun getResponseType(): Class<Array<Any?>> = Array<Any?>::class.java
}
