/*
 * Describes a request for user details that carries no fields and so no arguments; its reply is
 * typed as GetUserInfoResult.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand

class GetUserInfoCommand : JsonRpcCommand<GetUserInfoResult> {
    override fun getCommandName(): String = COMMAND_NAME

    override fun getResponseType(): Class<GetUserInfoResult> = GetUserInfoResult::class.java

    companion object {
        const val COMMAND_NAME = "getUserInfo"
    }
}
