/*
 * Describes the JSON-RPC request "debug/listCertificates" and pairs that method name with
 * ListCertificatesCommandResponse as the type of its reply.
 */
package com.github.cyvotia.debug

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand

class ListCertificatesCommand : JsonRpcCommand<ListCertificatesCommandResponse> {

    override fun getCommandName(): String {
        return "debug/listCertificates"
    }

    override fun getResponseType(): Class<ListCertificatesCommandResponse> {
        return ListCertificatesCommandResponse::class.java
    }
}
