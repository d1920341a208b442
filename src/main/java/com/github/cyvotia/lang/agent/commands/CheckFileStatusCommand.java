/*
 * Request sent as copilot/checkFileStatus with the file URI as its only parameter; the server's
 * reply is parsed into CheckFileStatusResult, whose status tells whether content exclusion blocks
 * the file.
 */
package com.github.cyvotia.lang.agent.commands;

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand;
import com.google.gson.annotations.SerializedName;

import lombok.Value;

import org.jetbrains.annotations.NotNull;

/**
 * Asks whether content exclusion blocks Cyvotia for the file with this URI.
 */
@Value
public class CheckFileStatusCommand implements JsonRpcCommand<CheckFileStatusResult> {
    @SerializedName("uri")
    @NotNull
    String uri;

    @Override
    public @NotNull String getCommandName() {
        // Method name the JSON-RPC layer writes on the wire.
        return "copilot/checkFileStatus";
    }

    @Override
    public @NotNull Class<CheckFileStatusResult> getResponseType() {
        return CheckFileStatusResult.class;
    }
}
