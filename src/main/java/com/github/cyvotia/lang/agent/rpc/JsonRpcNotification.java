/*
 * A JSON-RPC notification, identified only by its method name.
 */
package com.github.cyvotia.lang.agent.rpc;

import org.jetbrains.annotations.NotNull;

public interface JsonRpcNotification {
    @NotNull
    String getCommandName();
}
