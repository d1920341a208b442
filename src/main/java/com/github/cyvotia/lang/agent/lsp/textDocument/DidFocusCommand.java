/*
 * Notification sent as textDocument/didFocus; its params hold textDocument carrying only the
 * document URI, so the server learns which open document is current without receiving any text.
 */
package com.github.cyvotia.lang.agent.lsp.textDocument;

import com.github.cyvotia.lang.agent.lsp.VirtualFileUri;
import com.github.cyvotia.lang.agent.rpc.JsonRpcNotification;
import com.google.gson.annotations.SerializedName;

import lombok.Value;

import org.jetbrains.annotations.NotNull;

/**
 * Tells the server which open document the user is now working in.
 */
@Value
public class DidFocusCommand implements JsonRpcNotification {
    @SerializedName("textDocument")
    @NotNull
    TextDocumentIdentifier textDocument;

    /**
     * Wraps the URI so the JSON nests it as textDocument.uri; callers pass just the
     * VirtualFileUri.
     */
    public DidFocusCommand(@NotNull VirtualFileUri uri) {
        this.textDocument = new TextDocumentIdentifier(uri);
    }

    @Override
    public @NotNull String getCommandName() {
        return "textDocument/didFocus";
    }
}
