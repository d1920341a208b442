/*
 * Describes a JSON-RPC request that signs in with a user name and a GitHub token. Gson writes both
 * fields under the names given, and the reply is parsed as an AuthStatusResult.
 */
package com.github.cyvotia.lang.agent.commands;

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand;
import com.google.gson.annotations.SerializedName;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;

/**
 * Lombok builds a constructor taking user first, then githubToken, in field order.
 */
@RequiredArgsConstructor
@ToString
@EqualsAndHashCode
public final class SignInWithGitHubTokenCommand implements JsonRpcCommand<AuthStatusResult> {
    @NotNull
    @Getter
    @SerializedName("user")
    private final String user;

    @NotNull
    @Getter
    @SerializedName("githubToken")
    private final String githubToken;

    @Override
    public @NotNull String getCommandName() {
        return "signInWithGithubToken";
    }

    @Override
    public @NotNull Class<AuthStatusResult> getResponseType() {
        return AuthStatusResult.class;
    }
}
