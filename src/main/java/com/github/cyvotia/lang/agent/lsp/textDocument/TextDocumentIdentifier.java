/*
 * Names a document by URI alone, serialized as an object with the single key uri, as in didFocus.
 */
package com.github.cyvotia.lang.agent.lsp.textDocument;

import com.github.cyvotia.lang.agent.lsp.VirtualFileUri;
import com.google.gson.annotations.SerializedName;

import lombok.Value;

import org.jetbrains.annotations.NotNull;

@Value
public class TextDocumentIdentifier {
    @SerializedName("uri")
    @NotNull
    VirtualFileUri uri;
}
