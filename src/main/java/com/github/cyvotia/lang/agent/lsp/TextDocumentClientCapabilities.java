/*
 * An immutable, Gson-mapped value for the client's text document capabilities. Its only entry,
 * synchronization, may be null.
 */
package com.github.cyvotia.lang.agent.lsp;

import com.github.cyvotia.lang.agent.lsp.textDocument.TextDocumentSyncClientCapabilities;
import com.google.gson.annotations.SerializedName;

import lombok.Value;

import org.jetbrains.annotations.Nullable;

@Value
public class TextDocumentClientCapabilities {

    @SerializedName("synchronization")
    @Nullable
    TextDocumentSyncClientCapabilities synchronization;

}
