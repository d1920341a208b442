package com.github.cyvotia.lang.agent.commands;

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand;
import com.google.gson.annotations.SerializedName;

import lombok.Value;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Completes the device flow started by signInInitiate; the server answers once the user
 * authorized the code (or the code expired).
 */
@Value
public class SignInConfirmCommand implements JsonRpcCommand<AuthStatusResult> {
    @SerializedName("userCode")
    @Nullable
    String userCode;

    @Override
    public @NotNull String getCommandName() {
        return "signInConfirm";
    }

    @Override
    public @NotNull Class<AuthStatusResult> getResponseType() {
        return AuthStatusResult.class;
    }
}
