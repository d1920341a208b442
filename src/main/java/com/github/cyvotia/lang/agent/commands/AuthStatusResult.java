package com.github.cyvotia.lang.agent.commands;

import com.google.gson.annotations.SerializedName;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The agent's sign-in state, answered by checkStatus, signInWithGithubToken, signInConfirm and
 * signOut. user is the GitHub login when signed in.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AuthStatusResult {
    @SerializedName("status")
    @NotNull
    Status status = Status.NotSignedIn;

    @SerializedName("user")
    @Nullable
    String user;

    @SerializedName("errorMessage")
    @Nullable
    String errorMessage;

    @NotNull
    public static AuthStatusResult forFailedToGetToken() {
        return new AuthStatusResult(Status.FailedToGetToken, null, null);
    }

    /**
     * Ok and MaybeOk with a user count as signed in.
     */
    public boolean isSignedIn() {
        return (status == Status.Ok || status == Status.MaybeOk) && user != null;
    }

    public enum Status {
        @SerializedName("OK") Ok,
        @SerializedName("MaybeOK") MaybeOk,
        @SerializedName("NotSignedIn") NotSignedIn,
        @SerializedName("NotAuthorized") NotAuthorized,
        @SerializedName("FailedToGetToken") FailedToGetToken,
        @SerializedName("TokenInvalid") TokenInvalid
    }
}
