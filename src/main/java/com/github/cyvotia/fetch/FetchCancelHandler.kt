/*
 * JSON-RPC request handler that takes a cancel request carrying a work-done token. It passes the
 * token to the fetch service's cancel and replies with an already-resolved empty promise.
 */
package com.github.cyvotia.fetch

import com.github.cyvotia.lang.agent.rpc.JsonRpcRequestListener
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises

/**
 * Handler for canceling fetch operations.
 */
class FetchCancelHandler : JsonRpcRequestListener<FetchCancelRequest, Void> {

    override fun handleMessage(request: FetchCancelRequest): Promise<Void> {
        getFetchService().cancel(request.workDoneToken)
        // The reply does not wait for the stream to stop; it resolves at once.
        return Promises.resolvedPromise()
    }

    override fun getRequestType(): Class<FetchCancelRequest> {
        return FetchCancelRequest::class.java
    }

    override fun getResponseType(): Class<Void> {
        return Void::class.java
    }
}
