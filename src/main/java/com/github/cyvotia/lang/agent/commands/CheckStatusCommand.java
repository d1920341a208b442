/*
 * A JSON-RPC command sent under the method name checkStatus with one serialized flag,
 * localChecksOnly. It declares AuthStatusResult as the type its reply is read into.
 */
package com.github.cyvotia.lang.agent.commands;

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand;
import com.google.gson.annotations.SerializedName;

import lombok.RequiredArgsConstructor;
import lombok.Value;

import org.jetbrains.annotations.NotNull;

@RequiredArgsConstructor
@Value
public class CheckStatusCommand implements JsonRpcCommand<AuthStatusResult> {

    @SerializedName("localChecksOnly")
    boolean localChecksOnly;

    /**
     * The no-argument form asks for a full check by passing false for localChecksOnly.
     */
    public CheckStatusCommand() {
        this(false);
    }

    @NotNull
    @Override
    public String getCommandName() {
        return "checkStatus";
    }

    @NotNull
    @Override
    public Class<AuthStatusResult> getResponseType() {
        return AuthStatusResult.class;
    }

}
