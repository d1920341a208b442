/*
 * Request named "shutdown" that carries no parameters; getResponseType makes the reply be read as
 * a String.
 */
package com.github.cyvotia.lang.agent.commands;

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand;

import org.jetbrains.annotations.NotNull;

public class ShutdownCommand implements JsonRpcCommand<String> {
    @Override
    public @NotNull String getCommandName() {
        return "shutdown";
    }

    @Override
    public @NotNull Class<String> getResponseType() {
        return String.class;
    }
}
