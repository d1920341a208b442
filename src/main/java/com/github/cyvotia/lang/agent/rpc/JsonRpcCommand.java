/*
 * Describes a JSON-RPC request by its method name and declared response type.
 */
package com.github.cyvotia.lang.agent.rpc;

import java.lang.reflect.Type;

import org.jetbrains.annotations.NotNull;

public interface JsonRpcCommand<T> {
    @NotNull
    String getCommandName();

    @NotNull
    Type getResponseType();
}
