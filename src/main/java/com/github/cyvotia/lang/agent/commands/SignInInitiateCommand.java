/*
 * Immutable "signInInitiate" request whose reply is read as SignInInitiateResult; its one field is
 * serialized under the key "githubAppId".
 */
package com.github.cyvotia.lang.agent.commands;

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand;
import com.google.gson.annotations.SerializedName;

import lombok.Value;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Value
public class SignInInitiateCommand implements JsonRpcCommand<SignInInitiateResult> {
    /**
     * Marked Nullable, so the request may be built without an app id.
     */
    @SerializedName("githubAppId")
    @Nullable
    String githubAppId;

    @Override
    public @NotNull String getCommandName() {
        return "signInInitiate";
    }

    @Override
    public @NotNull Class<SignInInitiateResult> getResponseType() {
        return SignInInitiateResult.class;
    }
}
