/*
 * A JSON-RPC notification with no fields, sent under the method name exit, so no reply is
 * expected.
 */
package com.github.cyvotia.lang.agent.commands;

import com.github.cyvotia.lang.agent.rpc.JsonRpcNotification;

import lombok.Value;

import org.jetbrains.annotations.NotNull;

@Value
public class ExitCommand implements JsonRpcNotification {
    @NotNull
    @Override
    public String getCommandName() {
        return "exit";
    }
}
