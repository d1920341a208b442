/*
 * Describes a telemetry/exception request that carries a stack trace, optional string properties
 * and optional error details, and reads the reply as a String. Lombok's constructor takes only the
 * first three fields, because platform is final and already initialized, so every instance reports
 * the platform as java.
 */
package com.github.cyvotia.lang.agent.commands;

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@RequiredArgsConstructor
@ToString
@EqualsAndHashCode
public final class TelemetryExceptionCommand implements JsonRpcCommand<String> {
    @NotNull
    @Getter
    @SerializedName("stacktrace")
    private final String stacktrace;

    @Nullable
    @Getter
    @SerializedName("properties")
    private final Map<String, String> additionalProperties;

    /**
     * Written as a JSON array under exception_detail; when null, Gson by default leaves the field
     * out.
     */
    @Nullable
    @Getter
    @SerializedName("exception_detail")
    private final AgentErrorDetail[] exceptionDetail;

    @Nullable
    @Getter
    @SerializedName("platform")
    private final String platform = "java";

    @Override
    public @NotNull String getCommandName() {
        return "telemetry/exception";
    }

    @Override
    public @NotNull Class<String> getResponseType() {
        return String.class;
    }
}
