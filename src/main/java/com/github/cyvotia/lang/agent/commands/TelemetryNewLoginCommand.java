/*
 * Describes a telemetry/newGitHubLogin request that reports an auth source and an auth type, and
 * reads the reply as a String.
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
 * Lombok's constructor takes authSource first, then authType, so callers passing two Strings must
 * keep that order.
 */
@RequiredArgsConstructor
@ToString
@EqualsAndHashCode
public final class TelemetryNewLoginCommand implements JsonRpcCommand<String> {
    @NotNull
    @Getter
    @SerializedName("authSource")
    private final String authSource;

    @NotNull
    @Getter
    @SerializedName("authType")
    private final String authType;

    @Override
    public @NotNull String getCommandName() {
        return "telemetry/newGitHubLogin";
    }

    @Override
    public @NotNull Class<String> getResponseType() {
        return String.class;
    }
}
