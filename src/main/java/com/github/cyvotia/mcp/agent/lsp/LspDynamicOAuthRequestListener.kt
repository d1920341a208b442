/*
 * Answers an agent's Dynamic OAuth request by showing a dialog and completing a promise with the
 * values the user entered. handleMessage returns its promise at once, and a coroutine on the
 * plugin scope does the work. That coroutine blocks in invokeAndWait while the dialog runs on the
 * UI thread, then resolves the promise. Confirming yields the dialog's input map, while cancelling
 * or any thrown error yields null, so the caller cannot tell an error from a cancel.
 */
package com.github.cyvotia.mcp.agent.lsp

import com.github.cyvotia.CopilotPluginService
import com.github.cyvotia.lang.agent.rpc.JsonRpcRequestListener
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.intellij.openapi.application.ApplicationManager
import kotlinx.coroutines.launch
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise

/**
 * JSON-RPC request listener for Dynamic OAuth requests from the agent.
 */
class LspDynamicOAuthRequestListener(
    private val log: Logger = GitHubLogger(LspDynamicOAuthRequestListener::class.java)
) : JsonRpcRequestListener<DynamicOAuthRequest, Map<String, String>> {

    override fun getRequestType(): Class<DynamicOAuthRequest> =
        DynamicOAuthRequest::class.java

    /**
     * Map::class.java is a raw Map class, so this cast is unchecked and key and value types are
     * never verified at runtime.
     */
    @Suppress("UNCHECKED_CAST")
    override fun getResponseType(): Class<Map<String, String>> =
        Map::class.java as Class<Map<String, String>>

    override fun handleMessage(request: DynamicOAuthRequest): Promise<Map<String, String>> {
        log.debug("received Dynamic OAuth request: title=${request.title}, inputs count=${request.inputs.size}")

        val result = AsyncPromise<Map<String, String>>()

        // Show Dynamic OAuth dialog on EDT
        CopilotPluginService.coroutineScope.launch {
            try {
                // This is written inside the invokeAndWait lambda and read after that call
                // returns. invokeAndWait blocks until the lambda finishes, so the value set by the
                // dialog is the one seen here.
                var outcome: Map<String, String>? = null

                ApplicationManager.getApplication().invokeAndWait {
                    val dialog = DynamicOAuthDialog(request)
                    val confirmed = dialog.showAndGet()

                    outcome = if (confirmed) {
                        // User clicked OK - return the input values
                        val inputValues = dialog.getInputValues()
                        log.debug("User confirmed Dynamic OAuth request with ${inputValues?.size} inputs")
                        inputValues
                    } else {
                        // User cancelled - return null to indicate cancellation
                        log.debug("User cancelled Dynamic OAuth request")
                        null
                    }
                }

                result.setResult(outcome)
            } catch (ex: Throwable) {
                // Catching Throwable means a failure anywhere, including while building the
                // dialog, still completes the promise rather than leaving the agent waiting.
                log.warn("failed to handle Dynamic OAuth request", ex)
                // Return null on error to indicate cancellation
                result.setResult(null)
            }
        }

        return result
    }
}
