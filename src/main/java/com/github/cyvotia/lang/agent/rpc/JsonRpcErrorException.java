/*
 * Unchecked exception carrying a JSON-RPC error reply: the request id, error code, error text and
 * optional extra data, each exposed by a getter, while the exception message combines them all.
 */
package com.github.cyvotia.lang.agent.rpc;

import lombok.Getter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JsonRpcErrorException extends RuntimeException {
    @Getter
    private final String errorMessage;
    @Getter
    private final int requestId;
    @Getter
    private final int code;
    @Getter
    private final String extraData;

    public JsonRpcErrorException(int requestId, @NotNull JsonRpcError error) {
        // Extra data is kept in its toString form, or as null when the error has no data.
        this(requestId, error.code, error.error, error.getData() == null ? null : error.getData().toString());
    }

    public JsonRpcErrorException(int requestId, int code, @NotNull String errorMessage, @Nullable String extraData) {
        this(requestId, code, errorMessage, extraData, null);
    }

    public JsonRpcErrorException(@NotNull String message, @NotNull JsonRpcErrorException cause) {
        // Wrapping keeps the cause's request id, code and extra data but replaces the error text,
        // so context can be added without losing the reply details.
        this(cause.requestId, cause.code, message, cause.extraData, cause);
    }

    private JsonRpcErrorException(int requestId,
                         int code,
                         @NotNull String errorMessage,
                         @Nullable String extraData,
                         @Nullable Throwable cause) {
        super(createMessage(requestId, code, errorMessage, extraData), cause);
        this.errorMessage = errorMessage;
        this.requestId = requestId;
        this.code = code;
        this.extraData = extraData;
    }

    /**
     * For example, request 7, code 5, text "Not found" and no extra data give "Not found, request
     * id: 7, error code: 5".
     */
    private static String createMessage(int requestId, int code, @NotNull String errorMessage, @Nullable String extraData) {
        StringBuilder result = new StringBuilder();
        result.append(errorMessage);
        result.append(", request id: ").append(requestId);
        result.append(", error code: ").append(code);
        if (extraData != null) {
            result.append(", extra data: ").append(extraData);
        }

        return result.toString();
    }
}
