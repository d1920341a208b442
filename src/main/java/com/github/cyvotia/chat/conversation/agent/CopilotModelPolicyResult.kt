/*
 * Models a model-policy outcome: Success, or Error carrying a cause, with PromiseRejectedError
 * supplying a PromiseRejectedException.
 */
package com.github.cyvotia.chat.conversation.agent

import com.github.cyvotia.platform.utils.PromiseRejectedException

sealed class CopilotModelPolicyResult {
    object Success : CopilotModelPolicyResult()
    open class Error(val cause: Throwable) : CopilotModelPolicyResult()
    class PromiseRejectedError : Error(PromiseRejectedException())
}
