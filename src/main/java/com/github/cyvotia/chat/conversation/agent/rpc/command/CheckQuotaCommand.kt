/*
 * Defines the "checkQuota" JSON-RPC command; getResponseType tells the caller to decode its reply
 * as QuotaResponse.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand

class CheckQuotaCommand : JsonRpcCommand<QuotaResponse> {
    companion object {
        const val COMMAND_NAME = "checkQuota"
    }

    override fun getCommandName(): String = COMMAND_NAME

    override fun getResponseType(): Class<QuotaResponse> = QuotaResponse::class.java
}
