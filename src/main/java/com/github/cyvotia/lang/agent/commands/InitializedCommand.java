/*
 * Request with no fields whose method name is "initialized"; @Value makes it immutable.
 */
package com.github.cyvotia.lang.agent.commands;

import com.github.cyvotia.lang.agent.rpc.JsonRpcNotification;

import lombok.Value;

import org.jetbrains.annotations.NotNull;

@Value
public class InitializedCommand implements JsonRpcNotification {
    @Override
    public @NotNull String getCommandName() {
        return "initialized";
    }
}
