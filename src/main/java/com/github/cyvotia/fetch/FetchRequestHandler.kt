/*
 * Passes each JSON-RPC fetch request to the shared FetchService and reports which request and
 * result classes it handles; a token already in use makes it throw instead of returning a promise.
 */
package com.github.cyvotia.fetch

import com.github.cyvotia.lang.agent.rpc.JsonRpcRequestListener
import org.jetbrains.concurrency.Promise

class FetchRequestHandler : JsonRpcRequestListener<FetchRequest, FetchResult> {
    override fun handleMessage(request: FetchRequest): Promise<FetchResult> = getFetchService().fetch(request)

    override fun getRequestType(): Class<FetchRequest> = FetchRequest::class.java

    override fun getResponseType(): Class<FetchResult> = FetchResult::class.java
}
