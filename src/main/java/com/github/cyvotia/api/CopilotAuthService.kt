/*
 * Declares an asynchronous request for the current user's information.
 */
package com.github.cyvotia.api

import com.github.cyvotia.chat.conversation.agent.rpc.command.GetUserInfoResult

import java.util.concurrent.CompletableFuture

interface CopilotAuthService {
  fun getUserInfo(): CompletableFuture<GetUserInfoResult>
}
