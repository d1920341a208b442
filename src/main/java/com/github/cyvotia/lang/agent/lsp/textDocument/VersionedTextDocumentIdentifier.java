/*
 * Names a document by URI plus the version it reaches once the accompanying changes apply; under
 * LSP this number must rise with each change.
 */
package com.github.cyvotia.lang.agent.lsp.textDocument;

import com.github.cyvotia.lang.agent.lsp.VirtualFileUri;
import com.google.gson.annotations.SerializedName;

import lombok.Value;

import org.jetbrains.annotations.NotNull;

/**
 * A document and the version its changes produce.
 */
@Value
public class VersionedTextDocumentIdentifier {
    @SerializedName("uri")
    @NotNull
    VirtualFileUri uri;

    @SerializedName("version")
    int version;
}
