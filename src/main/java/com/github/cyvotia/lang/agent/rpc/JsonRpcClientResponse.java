package com.github.cyvotia.lang.agent.rpc;

import com.google.gson.JsonElement;

import lombok.Value;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The client's answer to a request the server sent. The id is the server's request id, kept as it
 * arrived (number or string). Exactly one of result and error is meant to be set; a null result
 * with no error is sent as {@code "result": null}.
 */
@Value
public class JsonRpcClientResponse {
    @NotNull
    JsonElement id;

    @Nullable
    Object result;

    @Nullable
    JsonRpcError error;

    @NotNull
    public static JsonRpcClientResponse success(@NotNull JsonElement id, @Nullable Object result) {
        return new JsonRpcClientResponse(id, result, null);
    }

    @NotNull
    public static JsonRpcClientResponse failure(@NotNull JsonElement id, int code, @NotNull String message) {
        return new JsonRpcClientResponse(id, null, new JsonRpcError(code, message, null));
    }
}
