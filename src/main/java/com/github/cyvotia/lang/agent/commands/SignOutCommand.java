package com.github.cyvotia.lang.agent.commands;

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand;

import lombok.Value;

import org.jetbrains.annotations.NotNull;

/**
 * Signs the current user out of the agent; the answer is the new (signed-out) status.
 */
@Value
public class SignOutCommand implements JsonRpcCommand<AuthStatusResult> {
    @Override
    public @NotNull String getCommandName() {
        return "signOut";
    }

    @Override
    public @NotNull Class<AuthStatusResult> getResponseType() {
        return AuthStatusResult.class;
    }
}
