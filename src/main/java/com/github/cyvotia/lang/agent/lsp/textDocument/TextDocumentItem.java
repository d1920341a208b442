/*
 * Payload of a document being opened: URI, language id, starting version and full text; under LSP,
 * later didChange versions must count up from this version.
 */
package com.github.cyvotia.lang.agent.lsp.textDocument;

import com.github.cyvotia.lang.agent.lsp.VirtualFileUri;
import com.google.gson.annotations.SerializedName;

import lombok.Value;

import org.jetbrains.annotations.NotNull;

/**
 * A newly opened document with its full text.
 */
@Value
public class TextDocumentItem {
    @SerializedName("uri")
    @NotNull
    VirtualFileUri uri;

    @SerializedName("languageId")
    @NotNull
    String languageId;

    @SerializedName("version")
    int version;

    @SerializedName("text")
    @NotNull
    String text;
}
