/*
 * Handles incoming requests of one declared class, answering each asynchronously through a promise
 * whose result, of the declared response class, may be null.
 */
package com.github.cyvotia.lang.agent.rpc;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.concurrency.Promise;

public interface JsonRpcRequestListener<I, O> {
    /**
     * handle request message
     *
     * @param request request object
     */
    @NotNull
    Promise<@Nullable O> handleMessage(@NotNull final I request);

    Class<I> getRequestType();

    Class<O> getResponseType();
}
