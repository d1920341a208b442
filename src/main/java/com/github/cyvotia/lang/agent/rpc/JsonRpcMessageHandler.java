/*
 * Callback that receives one JSON-RPC message as raw JSON text.
 */
package com.github.cyvotia.lang.agent.rpc;

import org.jetbrains.annotations.NotNull;

public interface JsonRpcMessageHandler {
    void handleJsonMessage(@NotNull String jsonMessage);
}
