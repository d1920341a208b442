/*
 * Describes a telemetry/gitHubLoginSuccess request that carries only the auth type, with the reply
 * read as a String.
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
 * Lombok generates a one-argument constructor for authType, and equality and toString also cover
 * only that field.
 */
@RequiredArgsConstructor
@ToString
@EqualsAndHashCode
public final class TelemetrySuccessfulLoginCommand implements JsonRpcCommand<String> {
    @NotNull
    @Getter
    @SerializedName("authType")
    private final String authType;

    @Override
    public @NotNull String getCommandName() {
        return "telemetry/gitHubLoginSuccess";
    }

    @Override
    public @NotNull Class<String> getResponseType() {
        return String.class;
    }
}
