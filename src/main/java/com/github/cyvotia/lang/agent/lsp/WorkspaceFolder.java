package com.github.cyvotia.lang.agent.lsp;

import com.google.gson.annotations.SerializedName;

import lombok.Value;

import org.jetbrains.annotations.NotNull;

/**
 * A workspace root announced to the server; the uri is written as a plain string.
 */
@Value
public class WorkspaceFolder {
    @SerializedName("uri")
    @NotNull
    VirtualFileUri uri;
}
