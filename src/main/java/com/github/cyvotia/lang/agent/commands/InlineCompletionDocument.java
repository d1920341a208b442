package com.github.cyvotia.lang.agent.commands;

import com.github.cyvotia.lang.agent.lsp.VirtualFileUri;
import com.google.gson.annotations.SerializedName;

import lombok.Value;

import org.jetbrains.annotations.NotNull;

/**
 * The document of an inline completion or next-edit request: URI and the version the position
 * refers to.
 */
@Value
public class InlineCompletionDocument {
    @SerializedName("uri")
    @NotNull
    VirtualFileUri uri;

    @SerializedName("version")
    int version;
}
