/*
 * JSON-RPC request handler that accepts any JSON object and reads none of its fields. It calls
 * disconnectAll on the fetch service and replies at once with a resolved empty promise.
 */
package com.github.cyvotia.fetch

import com.github.cyvotia.lang.agent.rpc.JsonRpcRequestListener
import com.google.gson.JsonObject
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises

/**
 * Handler for disconnecting all fetch connections.
 */
class FetchDisconnectAllHandler : JsonRpcRequestListener<JsonObject, Void> {

    override fun handleMessage(request: JsonObject): Promise<Void> {
        getFetchService().disconnectAll()
        return Promises.resolvedPromise()
    }

    override fun getRequestType(): Class<JsonObject> {
        return JsonObject::class.java
    }

    override fun getResponseType(): Class<Void> {
        return Void::class.java
    }
}
