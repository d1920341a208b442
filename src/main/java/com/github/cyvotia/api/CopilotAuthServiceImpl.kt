/*
 * Asks the agent process for user information and turns its success and error callbacks into a
 * CompletableFuture.
 */
package com.github.cyvotia.api

import com.github.cyvotia.chat.conversation.agent.rpc.command.GetUserInfoCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.GetUserInfoResult
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.intellij.openapi.diagnostic.Logger

import java.util.concurrent.CompletableFuture

internal class CopilotAuthServiceImpl : CopilotAuthService {

  private val agentProcessService: CopilotAgentProcessService  = CopilotAgentProcessService.getInstance()

  override fun getUserInfo(): CompletableFuture<GetUserInfoResult> {
    // The future completes with the result from onSuccess, or exceptionally from onError after the
    // error is debug-logged. It completes whenever one of these callbacks runs.
    val future = CompletableFuture<GetUserInfoResult>()
    agentProcessService.executeCommand(GetUserInfoCommand())
      .onSuccess { result -> future.complete(result) }
      .onError { error ->
        Logger.getInstance(CopilotAuthServiceImpl::class.java).debug("Failed to get user info", error)
        future.completeExceptionally(error)
      }
    return future
  }
}
