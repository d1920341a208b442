/*
 * Holds the client capability block that Gson serializes, with text document, workspace and
 * Copilot sections, any of which may be null.
 */
package com.github.cyvotia.lang.agent.lsp;

import com.google.gson.annotations.SerializedName;

import lombok.Value;

import org.jetbrains.annotations.Nullable;

@Value
public class ClientCapabilities {

    @SerializedName("textDocument")
    @Nullable
    TextDocumentClientCapabilities textDocument;

    @SerializedName("workspace")
    @Nullable
    WorkspaceCapabilities workspace;

    @SerializedName("copilot")
    @Nullable
    CopilotCapabilities copilot;
}
