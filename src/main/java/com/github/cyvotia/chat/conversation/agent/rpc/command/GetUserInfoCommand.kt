package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand

/**
 * Takes no parameters; the reply is read into GetUserInfoResult.
 */
class GetUserInfoCommand : JsonRpcCommand<GetUserInfoResult> {
    override val commandName: String
        get() = COMMAND_NAME

    override val responseType: Class<GetUserInfoResult>
        get() = GetUserInfoResult::class.java

    companion object {
        const val COMMAND_NAME = "getUserInfo"
    }
}
