package com.github.cyvotia.chat.conversation.agent.workspace.lsp

import com.github.cyvotia.chat.conversation.agent.workspace.GetWatchedFilesRequest
import com.github.cyvotia.chat.conversation.agent.workspace.GetWatchedFilesResponse
import com.github.cyvotia.chat.conversation.agent.workspace.WorkspaceFileWatcherRequestListener
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.lang.agent.rpc.JsonRpcRequestListener
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.runAsync

/**
 * Handles workspace file watcher requests from the agent process.
 */
internal object LspWorkspaceFileWatcherRequestListener : WorkspaceFileWatcherRequestListener {
    /**
     * The request name for LSP.
     */
    private const val REQUEST_NAME: String = "copilot/watchedFiles"

    /**
     * Initializes the listener.
     */
    public override fun init(getWatchedFiles: (GetWatchedFilesRequest) -> GetWatchedFilesResponse) {
        // Only requests named "copilot/watchedFiles" reach this handler. Each call to init
        // registers a new listener that wraps the given callback.
        CopilotAgentProcessService.getInstance()
            .addRequestListener(REQUEST_NAME, requestListener(getWatchedFiles))
    }

    /**
     * Returns a new [JsonRpcRequestListener] that is configured to handle the workspace file watcher request.
     */
    private fun requestListener(getWatchedFiles: (GetWatchedFilesRequest) -> GetWatchedFilesResponse):
        JsonRpcRequestListener<GetWatchedFilesRequest, GetWatchedFilesResponse> =
        object : JsonRpcRequestListener<GetWatchedFilesRequest, GetWatchedFilesResponse> {
            // The returned promise is completed from a pooled thread once the files are collected,
            // or rejected with the error that collecting them threw.
            override fun handleMessage(request: GetWatchedFilesRequest): Promise<GetWatchedFilesResponse> =
                AsyncPromise<GetWatchedFilesResponse>().apply {
                    runAsync {
                        // The promise stays pending until this call returns. Collecting the files
                        // may be slow, and it never runs on the thread that handled the request.
                        setResult(getWatchedFiles(request))
                    }.onError { setError(it) }
                }

            // Generic type arguments are erased at runtime, so the concrete request class is
            // returned explicitly.
            override fun getRequestType(): Class<GetWatchedFilesRequest> =
                GetWatchedFilesRequest::class.java

            // The concrete response class, returned for the same reason as the request class.
            override fun getResponseType(): Class<GetWatchedFilesResponse> =
                GetWatchedFilesResponse::class.java
        }
}
