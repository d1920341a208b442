package com.github.cyvotia.lang.agent.lsp;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import lombok.Value;

import org.jetbrains.annotations.Nullable;

/**
 * Capabilities the server reports in its initialize result. Only the document sync kind is read
 * as a value; anything else the server sends is kept as raw JSON.
 */
@Value
public class ServerCapabilities {
    /**
     * 0 none, 1 full, 2 incremental; either a number or a TextDocumentSyncOptions object.
     */
    @SerializedName("textDocumentSync")
    @Nullable
    JsonElement textDocumentSync;

    @SerializedName("workspace")
    @Nullable
    JsonElement workspace;
}
