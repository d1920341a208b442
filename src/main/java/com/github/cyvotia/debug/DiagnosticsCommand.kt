/*
 * Describes the JSON-RPC request "debug/diagnostics" and pairs that method name with
 * DiagnosticsCommandResponse as its reply type.
 */
package com.github.cyvotia.debug

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand

class DiagnosticsCommand : JsonRpcCommand<DiagnosticsCommandResponse> {
    override fun getCommandName(): String {
        return "debug/diagnostics"
    }

    override fun getResponseType(): Class<DiagnosticsCommandResponse> {
        return DiagnosticsCommandResponse::class.java
    }
}
