package com.github.cyvotia.lang.agent.rpc;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The "error" member of a JSON-RPC response: a numeric code, a message and optional data. It is
 * read from the server's failed responses and written into the client's own error responses.
 */
@Getter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class JsonRpcError {
    /**
     * Standard JSON-RPC codes used by the client when it answers a server request.
     */
    public static final int METHOD_NOT_FOUND = -32601;
    public static final int INTERNAL_ERROR = -32603;
    public static final int REQUEST_CANCELLED = -32800;

    @SerializedName("code")
    int code;

    /**
     * The JSON member is "message"; the field keeps the name its readers use.
     */
    @SerializedName("message")
    @NotNull
    String error = "";

    @SerializedName("data")
    @Nullable
    JsonElement data;
}
