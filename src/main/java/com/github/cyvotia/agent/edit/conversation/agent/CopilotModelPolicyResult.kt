/*
 * Outcome of a model-policy check: Success, or Error with a cause, including PromiseRejectedError.
 */
package com.github.cyvotia.agent.edit.conversation.agent

import com.github.cyvotia.platform.utils.PromiseRejectedException

sealed class CopilotModelPolicyResult {
    object Success : CopilotModelPolicyResult()

    open class Error(val cause: Throwable) : CopilotModelPolicyResult()

    class PromiseRejectedError : Error(PromiseRejectedException())
}
