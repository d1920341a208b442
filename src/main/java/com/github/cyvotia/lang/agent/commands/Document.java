package com.github.cyvotia.lang.agent.commands;

import com.github.cyvotia.lang.agent.lsp.Position;
import com.github.cyvotia.lang.agent.lsp.VirtualFileUri;
import com.google.gson.annotations.SerializedName;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The "doc" of getCompletions, getCompletionsCycling and getPanelCompletions: the open document
 * (its text is known to the server from didOpen/didChange), the cursor and the indentation.
 */
@Value
@Builder
@AllArgsConstructor
public class Document {
    @SerializedName("uri")
    @NotNull
    VirtualFileUri uri;

    @SerializedName("version")
    int version;

    @SerializedName("position")
    @NotNull
    Position position;

    @SerializedName("languageId")
    @Nullable
    String languageId;

    @SerializedName("relativePath")
    @Nullable
    String relativePath;

    @SerializedName("insertSpaces")
    boolean insertSpaces;

    @SerializedName("tabSize")
    int tabSize;

    @SerializedName("indentSize")
    int indentSize;
}
